/*
 * Drives the SDK as an app would, but against a real server. Requests leave on the SDK's request
 * thread, so waitForServer sleeps and idles the main looper to let their callbacks run. The public
 * static helpers are shared with AldeRixSDKManagerTest: prepareDevice sets up the shadows, scan
 * feeds a built advertisement to every registered scan callback, and locate feeds a GPS fix to the
 * location listeners.
 */
package io.alderix.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.*;
import android.content.Context;
import android.location.*;
import android.os.*;
import android.provider.Settings;

import io.alderix.sdk.AldeRixSDKManager;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.HashMap;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app's part, run under Robolectric against the server at -Dalderix.baseUrl (see README).
 * Robolectric stands in for the device: its id, permissions, Bluetooth radio and GPS.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        prepareDevice();
        // Added before initialize, so the first tag change is printed.
        AldeRixSDKManager.addListener(tags -> System.out.println("Tags in range: " + tags.getTags()));
        AldeRixSDKManager.initialize(RuntimeEnvironment.getApplication(), "example-key", System.getProperty("alderix.baseUrl"), false);
        AldeRixSDKManager.start();
        // The repeated gold shows what a second identical update reports.
        for (String plan : new String[]{"gold", "gold", "silver"}) {
            HashMap<String, Object> metadata = new HashMap<>();
            metadata.put("plan", plan);
            AldeRixSDKManager.updateMetadata(metadata, (success, error) ->
                    System.out.println("updateMetadata " + metadata + ": " + success + ", " + error
                            + "; isStarted: " + AldeRixSDKManager.isStarted()));
            // Each update's callback gets time to arrive before the next update is sent.
            waitForServer();
        }
        scan(1, ScanSettings.CALLBACK_TYPE_FIRST_MATCH);
        locate(52.5201);
        AldeRixSDKManager.stop();
        waitForServer();
        System.out.println("isStarted: " + AldeRixSDKManager.isStarted());
    }

    /** What a device has and Robolectric leaves out: an id, the app's permissions, Bluetooth on. */
    public static void prepareDevice() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    private static void waitForServer() throws InterruptedException {
        // Twenty waits of 25 ms make half a second in all; a slower reply leaves its callback
        // unrun at this point.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The Bluetooth radio hears an iBeacon of UUID f7826da6-..., major 1 and this minor. */
    public static void scan(int minor, int callbackType) {
        UUID uuid = UUID.fromString("f7826da6-4fa2-4e98-8024-bc5b71e0893e");
        // Six header bytes, 16 of UUID, 2 of major, 2 of minor and 1 of power make 27; a minor
        // such as 40000 wraps to -25536 in the cast, and the SDK's & 0xFFFF restores 40000.
        ByteBuffer ad = ByteBuffer.allocate(27).put(new byte[]{26, -1, 0x4C, 0, 2, 0x15})
                .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits())
                .putShort((short) 1).putShort((short) minor).put((byte) -59);
        ScanResult result = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(ad.array()), -60, 0);
        // Only callbacks the SDK has registered are called, so with no scan running the call does
        // nothing.
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(callbackType, result);
        }
    }

    /** The GPS gives this latitude at longitude 13.405, past the 10 s between updates that the SDK asks for. */
    public static void locate(double latitude) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(13.405);
        // Stamping the current elapsed time gives the fix a present time.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Runs whatever the delivery posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
