/*
 * Runs the SDK under Robolectric against a local HttpServer. The server records the body of every
 * request except the beacon list in sent, serves stubs/beacons.json for that list, and replies
 * with the adjustable status. A LocalBroadcastManager receiver and the test callbacks append to
 * heard, so one list shows SDK events and results in order. settle drains the single request
 * thread and the main looper, and newProcess drops the static SDK instance between phases.
 * assertSent compares the recorded bodies and then clears them.
 */
package io.alderix.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.*;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import io.alderix.sdk.client.Request;
import io.alderix.sdk.example.Example;
import io.alderix.sdk.intent.*;

import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AldeRixSDKManagerTest {

    private static final int FOUND = 2, LOST = 4; // ScanSettings.CALLBACK_TYPE_FIRST_MATCH, _MATCH_LOST
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Written from the server's handler thread and read by the test thread, hence a thread-safe
     * list.
     */
    private final List<JsonElement> sent = new CopyOnWriteArrayList<>();
    /**
     * Every append happens on the test thread, where Robolectric runs the main looper, so a plain
     * list is enough.
     */
    private final List<String> heard = new ArrayList<>();
    private HttpServer server;
    /**
     * The handler reads this for each reply; updateMetadata sets it to 500 so that one request
     * fails.
     */
    private int status = 200;

    @Before
    public void setUp() throws Exception {
        // Records each metadata sent, and serves the stand-in's beacon list
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean beacons = exchange.getRequestURI().getPath().equals("/beacons");
            // The GET for the beacon list has no body, so only the other requests are parsed and
            // recorded.
            if (!beacons) sent.add(JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), "UTF-8")));
            // The {} reply parses into the empty metadata response; the stub path is relative to
            // the working directory.
            byte[] body = beacons ? Files.readAllBytes(Paths.get("stubs/beacons.json")) : "{}".getBytes();
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The device id, permissions and Bluetooth are set before any test initializes the SDK.
        Example.prepareDevice();
        IntentFilter sdkEvents = new IntentFilter(SDKStarted.ACTION);
        sdkEvents.addAction(SDKStopped.ACTION);
        sdkEvents.addAction(SDKReset.ACTION);
        // Hears all three SDK actions, so their order can be checked alongside the callback
        // entries.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, sdkEvents);
    }

    /** What a new process sees: no SDK instance, and the stored preferences. */
    @After
    public void newProcess() throws Exception {
        // The field is static, so the target object passed is null.
        field(AldeRixSDKManager.class, "instance").set(null, null);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private void initialize(String apiKey, boolean autoStart) throws Exception {
        // Port 0 at creation let the system pick a free port, which is read back here; with no
        // path in the base, requests go to /beacons and /metadata.
        AldeRixSDKManager.initialize(app, apiKey, "http://127.0.0.1:" + server.getAddress().getPort(), autoStart);
        settle();
    }

    /** Runs every pending request, and the callbacks and broadcasts that follow. */
    private void settle() throws Exception {
        // Three rounds let a chain of up to three request hops finish: each idle runs main-thread
        // work that may queue a request, and the empty task completes only after every earlier
        // task on the single request thread.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ((ExecutorService) field(Request.class, "EXECUTOR").get(null)).submit(() -> { }).get();
        }
        // A last idle delivers the callbacks posted by the final round.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertSent(String... expected) throws Exception {
        settle();
        List<JsonElement> want = new ArrayList<>();
        // Gson's parser is lenient and accepts this unquoted form, and JsonObject equality ignores
        // key order.
        for (String json : expected) want.add(JsonParser.parseString(json));
        assertEquals(want, sent);
        // Clearing means the next assertSent sees only bodies sent after this one.
        sent.clear();
    }

    @Test
    public void lifecycle() throws Exception {
        // Calling start before initialize fails with this message.
        assertEquals("AldeRix SDK must be initialized", assertThrows(RuntimeException.class, AldeRixSDKManager::start).getMessage());
        initialize("key-1", false);
        assertFalse(AldeRixSDKManager.isStarted());
        AldeRixSDKManager.start();
        // The second start changes nothing: heard shows a single SDKStarted for this phase.
        AldeRixSDKManager.start();
        assertTrue(AldeRixSDKManager.isStarted());
        assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // A second initialize in the same process throws.
        assertThrows(RuntimeException.class, () -> initialize("key-1", false));

        // Another api key resets; the stored start wins over autoStart
        newProcess();
        initialize("key-2", false);
        assertTrue(AldeRixSDKManager.isStarted());
        AldeRixSDKManager.stop();
        settle();
        assertFalse(AldeRixSDKManager.isStarted());
        assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // The stored stop wins over autoStart
        newProcess();
        initialize("key-2", true);
        assertFalse(AldeRixSDKManager.isStarted());
        // The order is: the first start, the reset for key-2, the stored start restarting, then
        // the stop; the autoStart initialize under a stored stop broadcasts nothing.
        assertEquals(Arrays.asList(SDKStarted.ACTION, SDKReset.ACTION, SDKStarted.ACTION, SDKStopped.ACTION), heard);
    }

    private void updateMetadata(String plan) throws Exception {
        HashMap<String, Object> metadata = new HashMap<>();
        metadata.put("plan", plan);
        AldeRixSDKManager.updateMetadata(metadata, (success, error) ->
                heard.add(success + ", error " + (error != null)));
        settle();
    }

    @Test
    public void updateMetadata() throws Exception {
        initialize("key-1", false);
        updateMetadata("gold");
        AldeRixSDKManager.start();
        updateMetadata("gold");
        updateMetadata("gold");
        status = 500;
        updateMetadata("silver");
        status = 200;
        updateMetadata("silver");
        // Five calls produce four callback entries, all after SDKStarted, so the call made before
        // start adds nothing ahead of it.
        assertEquals(Arrays.asList(SDKStarted.ACTION, "true, error false", "true, error false",
                "false, error true", "true, error false"), heard);
        // A single gold body is sent in all, while silver is sent again after the 500 failure.
        assertSent("{plan:'gold'}", "{sdk_enabled:true,bluetooth_enabled:true,location_enabled:true}",
                "{plan:'silver'}", "{plan:'silver'}");
    }

    private LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    private void bluetooth(int state) {
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
    }

    @Test
    public void deviceStateIsSentWhileStarted() throws Exception {
        initialize("key-1", true);
        // Each radio change is sent as a single key: OFF sends false, TURNING_ON sends nothing,
        // and ON sends true.
        bluetooth(BluetoothAdapter.STATE_OFF);
        bluetooth(BluetoothAdapter.STATE_TURNING_ON);
        bluetooth(BluetoothAdapter.STATE_ON);
        shadowOf(locationManager()).setLocationEnabled(false);
        AldeRixSDKManager.stop();
        // While the SDK is stopped this change is not sent.
        bluetooth(BluetoothAdapter.STATE_OFF);
        settle();
        AldeRixSDKManager.start();
        // The start snapshot reports bluetooth_enabled true because the shadow adapter is still
        // enabled; only the broadcast said off.
        assertSent("{sdk_enabled:true,bluetooth_enabled:true,location_enabled:true}", "{bluetooth_enabled:false}",
                "{bluetooth_enabled:true}", "{location_enabled:false}", "{sdk_enabled:false}",
                "{sdk_enabled:true,bluetooth_enabled:true,location_enabled:false}");

        // The same state at the next start is not sent again; after a reset nothing is sent
        newProcess();
        initialize("key-1", true);
        // The test itself broadcasts the reset, on the same channel its receiver listens to.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new SDKReset());
        settle();
        bluetooth(BluetoothAdapter.STATE_ON);
        assertSent();
    }

    @Test
    public void tagChangesReachListeners() throws Exception {
        // TreeSet sorts the tags, so the expected strings do not depend on set order.
        AldeRixSDKManager.AlderixListener listener = tags -> heard.add(new TreeSet<>(tags.getTags()).toString());
        // Registered before initialize, which shows listeners can be added before the SDK exists.
        AldeRixSDKManager.addListener(listener);
        initialize("key-1", true);
        Example.scan(1, FOUND);
        Example.scan(2, FOUND);
        Example.scan(3, FOUND);
        // scan(3) added no entry; losing minor 1 drops only entrance, so another beacon still in
        // range carries ground-floor.
        Example.scan(1, LOST);
        // Latitude 52.5201 lies within the virtual beacon's radius and adds store; 52.53 is
        // 0.0099° further north, about 1.1 km, lies outside and drops store.
        Example.locate(52.5201);
        Example.locate(52.53);
        AldeRixSDKManager.removeListener(listener);
        // After removal the new match reaches no listener, so heard ends with the result of the
        // second locate.
        Example.scan(1, FOUND);
        assertEquals(Arrays.asList(SDKStarted.ACTION, "[entrance, ground-floor]", "[checkout, entrance, ground-floor]",
                "[checkout, ground-floor]", "[checkout, ground-floor, store]", "[checkout, ground-floor]"), heard);

        AldeRixSDKManager.stop();
        // Stopping must unregister both the scan callback and the location listener.
        assertEquals(0, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().size());
        assertEquals(0, shadowOf(locationManager()).getLocationUpdateListeners().size());
    }
}
