/*
 * Watches SDK lifecycle broadcasts and system Bluetooth and location-mode changes, and reports
 * them to the server as metadata updates. One receiver serves both the local broadcast manager
 * (SDK started, stopped and reset) and the application context (adapter state and location mode),
 * and dispatches each intent to the listener methods. The sdkEnabled flag changes only on SDK
 * events and gates the Bluetooth and location reports, so nothing is sent while it is false.
 * Starting sends a full snapshot, skipped when a stored hash matches; stopping clears that hash so
 * the next start always sends.
 */
package io.alderix.sdk;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.support.v4.content.LocalBroadcastManager;

import io.alderix.sdk.client.Callback;
import io.alderix.sdk.client.request.UpdateMetadataRequest;
import io.alderix.sdk.client.response.UpdateMetadataResponse;
import io.alderix.sdk.intent.SDKReset;
import io.alderix.sdk.intent.SDKStarted;
import io.alderix.sdk.intent.SDKStopped;
import io.alderix.sdk.listener.BluetoothStateListener;
import io.alderix.sdk.listener.LocationStateListener;
import io.alderix.sdk.listener.SDKEventListener;
import io.alderix.sdk.misc.Preference;
import io.alderix.sdk.misc.Utils;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DeviceStateMonitor implements BluetoothStateListener, LocationStateListener, SDKEventListener {

    private final String BLUETOOTH_ENABLED = "bluetooth_enabled";
    private final String SDK_ENABLED = "sdk_enabled";
    private final String LOCATION_ENABLED = "location_enabled";
    /**
     * Preference key for the hash of the last start snapshot the server accepted.
     */
    private final String SDK_STARTED_METADATA_HASH = "SDK_STARTED_METADATA_HASH";

    /**
     * False after construction, so device changes before the first SDKStarted are not reported.
     */
    private boolean sdkEnabled;

    @Inject
    AldeRixContext aldeRixContext;

    @Inject
    Preference preference;

    /**
     * Used for the single-field updates; their results are ignored and failures are not retried.
     */
    private final Callback<UpdateMetadataResponse> NIL_CALLBACK = new Callback<UpdateMetadataResponse>() {
        @Override
        public void onSuccess(UpdateMetadataResponse response) {}

        @Override
        public void onError(UpdateMetadataResponse response, Throwable e) {}
    };

    // Listens from its creation on, so it hears the SDKReset that initialize sends before SDKStarted.
    @Inject
    DeviceStateMonitor(Context context, LocalBroadcastManager localBroadcastManager) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Only the adapter broadcast carries EXTRA_STATE. For other intents the value
                // falls back to ERROR, so neither Bluetooth branch matches and the location branch
                // can still be reached.
                int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (SDKStarted.ACTION.equals(action)) onSDKStarting();
                else if (SDKStopped.ACTION.equals(action)) onSDKStopping();
                else if (SDKReset.ACTION.equals(action)) onSDKReset();
                else if (bluetoothState == BluetoothAdapter.STATE_ON) onBluetoothTurnedOn();
                else if (bluetoothState == BluetoothAdapter.STATE_OFF) onBluetoothTurnedOff();
                else if (LocationManager.MODE_CHANGED_ACTION.equals(action)) {
                    // The mode-change broadcast carries no on/off value, so the current setting is
                    // read again.
                    if (Utils.isLocationEnabled(context)) onLocationServiceEnabled();
                    else onLocationServiceDisabled();
                }
            }
        };
        // SDK events are registered only on the local manager and system events only on the
        // context; the same receiver handles both.
        IntentFilter sdkEvents = new IntentFilter(SDKStarted.ACTION);
        sdkEvents.addAction(SDKStopped.ACTION);
        sdkEvents.addAction(SDKReset.ACTION);
        localBroadcastManager.registerReceiver(receiver, sdkEvents);
        IntentFilter systemEvents = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        systemEvents.addAction(LocationManager.MODE_CHANGED_ACTION);
        context.registerReceiver(receiver, systemEvents);
    }

    @Override
    public void onBluetoothTurnedOff() {
        // Nothing is sent while the SDK is stopped or after a reset.
        if (!sdkEnabled) return;

        Map<String, Object> data = new HashMap<>();
        data.put(BLUETOOTH_ENABLED, false);
        new UpdateMetadataRequest(aldeRixContext, data).invoke(NIL_CALLBACK);
    }

    @Override
    public void onBluetoothTurnedOn() {
        if (!sdkEnabled) return;

        Map<String, Object> data = new HashMap<>();
        data.put(BLUETOOTH_ENABLED, true);
        new UpdateMetadataRequest(aldeRixContext, data).invoke(NIL_CALLBACK);
    }

    @Override
    public void onLocationServiceEnabled() {
        if (!sdkEnabled) return;

        Map<String, Object> data = new HashMap<>();
        data.put(LOCATION_ENABLED, true);
        new UpdateMetadataRequest(aldeRixContext, data).invoke(NIL_CALLBACK);
    }

    @Override
    public void onLocationServiceDisabled() {
        if (!sdkEnabled) return;

        Map<String, Object> data = new HashMap<>();
        data.put(LOCATION_ENABLED, false);
        new UpdateMetadataRequest(aldeRixContext, data).invoke(NIL_CALLBACK);
    }

    @Override
    public void onSDKStarting() {
        // Set before the hash check, so later device changes are reported even when the snapshot
        // request is skipped.
        sdkEnabled = true;

        final Map<String, Object> data = new HashMap<>();
        data.put(SDK_ENABLED, sdkEnabled);
        data.put(BLUETOOTH_ENABLED, Utils.isBluetoothAdapterOn());
        data.put(LOCATION_ENABLED, Utils.isLocationEnabled(aldeRixContext.getApplicationContext()));

        // If Bluetooth and location have the same values as in the last accepted snapshot, for
        // example Bluetooth on and location off both times, the hash matches and no request is
        // sent.
        final String currentMetadataHash = Utils.createHash(data);
        String lastMetadataHash = preference.getString(SDK_STARTED_METADATA_HASH, null);

        // Skip the request when the same state was already sent successfully
        if (currentMetadataHash.equals(lastMetadataHash)) {
            return;
        }

        new UpdateMetadataRequest(aldeRixContext, data).invoke(new Callback<UpdateMetadataResponse>() {
            @Override
            public void onSuccess(UpdateMetadataResponse response) {
                // Saved only on success, so a failed snapshot is sent again on the next start.
                preference.setString(SDK_STARTED_METADATA_HASH, currentMetadataHash);
            }

            @Override
            public void onError(UpdateMetadataResponse response, Throwable e) {}
        });
    }

    @Override
    public void onSDKStopping() {
        sdkEnabled = false;

        Map<String, Object> data = new HashMap<>();
        data.put(SDK_ENABLED, sdkEnabled);
        new UpdateMetadataRequest(aldeRixContext, data).invoke(NIL_CALLBACK);

        // Clearing the hash forces the next start to send its snapshot even if nothing has
        // changed.
        preference.setString(SDK_STARTED_METADATA_HASH, null);
    }

    @Override
    public void onSDKReset() {
        // Only suppresses device reports; no request is sent and the stored snapshot hash is kept.
        sdkEnabled = false;
    }
}
