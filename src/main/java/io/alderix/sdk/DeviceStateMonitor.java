package io.alderix.sdk;

import io.alderix.sdk.client.Callback;
import io.alderix.sdk.client.request.UpdateMetadataRequest;
import io.alderix.sdk.client.response.UpdateMetadataResponse;
import io.alderix.sdk.listener.BluetoothStateListener;
import io.alderix.sdk.listener.LocationStateListener;
import io.alderix.sdk.listener.SDKEventListener;
import io.alderix.sdk.misc.Preference;
import io.alderix.sdk.misc.Utils;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

/**
 * Reports SDK, Bluetooth and location state to the server as metadata, and keeps sdkEnabled in
 * step with the SDK lifecycle events.
 */
public class DeviceStateMonitor implements BluetoothStateListener, LocationStateListener, SDKEventListener {

    private final String BLUETOOTH_ENABLED = "bluetooth_enabled";
    private final String SDK_ENABLED = "sdk_enabled";
    private final String LOCATION_ENABLED = "location_enabled";
    private final String SDK_STARTED_METADATA_HASH = "SDK_STARTED_METADATA_HASH";

    private boolean sdkEnabled;

    @Inject
    AldeRixContext aldeRixContext;

    @Inject
    Preference preference;

    /**
     * Used for the updates whose outcome is ignored, so a failed update here is not retried.
     */
    private final Callback<UpdateMetadataResponse> NIL_CALLBACK = new Callback<UpdateMetadataResponse>() {
        @Override
        public void onSuccess(UpdateMetadataResponse response) {}

        @Override
        public void onError(UpdateMetadataResponse response, Throwable e) {}
    };

    @Override
    public void onBluetoothTurnedOff() {
        if (!sdkEnabled) return;

        Map<String, Object> data = new HashMap<>();
        data.put(BLUETOOTH_ENABLED, false);
    }

    @Override
    public void onBluetoothTurnedOn() {
        if (!sdkEnabled) return;

        Map<String, Object> data = new HashMap<>();
        data.put(BLUETOOTH_ENABLED, true);
    }

    @Override
    public void onLocationServiceEnabled() {
        // Location changes are reported only while the SDK is started; sdkEnabled is set in
        // onSDKStarting and cleared on stop or reset.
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
        sdkEnabled = true;

        final Map<String, Object> data = new HashMap<>();
        data.put(SDK_ENABLED, sdkEnabled);
        data.put(BLUETOOTH_ENABLED, Utils.isBluetoothAdapterOn());
        data.put(LOCATION_ENABLED, Utils.isLocationEnabled(aldeRixContext.getApplicationContext()));

        // The whole start state is hashed, so a change in any one of the three values causes a new
        // request.
        final String currentMetadataHash = Utils.createHash(data);
        String lastMetadataHash = preference.getString(SDK_STARTED_METADATA_HASH, null);

        // Skip the request when the same state was already sent successfully
        if (currentMetadataHash.equals(lastMetadataHash)) {
            return;
        }

        new UpdateMetadataRequest(aldeRixContext, data).invoke(new Callback<UpdateMetadataResponse>() {
            @Override
            public void onSuccess(UpdateMetadataResponse response) {
                // The hash is stored only after a successful request, so a failed send is tried
                // again at the next start.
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

        // Clearing the stored hash makes the next start send the full state even if nothing
        // changed. This happens whether or not the stop request succeeds.
        preference.setString(SDK_STARTED_METADATA_HASH, null);
    }

    @Override
    public void onSDKReset() {
        // A reset sends nothing and leaves the stored start hash in place.
        sdkEnabled = false;
    }
}
