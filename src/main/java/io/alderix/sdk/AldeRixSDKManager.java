/*
 * Exposes the SDK as a process-wide singleton that is created once through static calls and then
 * switched on and off. initialize creates the instance, builds the dependency graph, lets the
 * injector fill the instance's fields, records a fingerprint of the configuration and may start at
 * once. start, stop, isStarted and updateMetadata all use that instance and throw when it is
 * absent, updateMetadata doing so through isStarted. Start and stop drive both injected beacon
 * services and a keep-alive background service together, persist the on/off state and announce
 * each change through local broadcasts. Tag-set changes coming from the module fan out to every
 * listener added through addListener.
 */
package io.alderix.sdk;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import io.alderix.sdk.cache.InternalCache;
import io.alderix.sdk.client.Callback;
import io.alderix.sdk.client.request.UpdateMetadataRequest;
import io.alderix.sdk.client.response.UpdateMetadataResponse;
import io.alderix.sdk.dagger.Injector;
import io.alderix.sdk.dagger.AldeRixSDKModule;
import io.alderix.sdk.entity.Session;
import io.alderix.sdk.intent.SDKReset;
import io.alderix.sdk.intent.SDKStarted;
import io.alderix.sdk.intent.SDKStopped;
import io.alderix.sdk.misc.Preference;
import io.alderix.sdk.misc.Utils;
import io.alderix.sdk.model.BeaconNotificationObject;
import io.alderix.sdk.service.AldeRixService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

public class AldeRixSDKManager {

    /**
     * Reports the outcome of updateMetadata: success with a null error, or failure with an
     * exception wrapping the request's throwable.
     */
    public interface CompletionHandler {
        void onUpdateCompleted(boolean success, Exception error);
    }

    /**
     * Receives tag-set notifications; the relay passed to the module calls every listener added
     * through addListener in turn.
     */
    public interface AlderixListener {
        void didChangeTagsSet(BeaconNotificationObject beaconNotificationObject);
    }

    private static final String TAG = AldeRixSDKManager.class.getSimpleName();
    /**
     * Preference key recording whether the SDK was last left running.
     */
    private static final String STARTED = "STARTED";
    @Inject
    @Named("Real") AldeRixService realBeaconService;
    @Inject
    @Named("Virtual") AldeRixService virtualBeaconService;
    @Inject DeviceStateMonitor deviceStateMonitor;
    @Inject Context appContext;
    @Inject Session session;
    @Inject AldeRixContext aldeRixContext;
    @Inject Preference preference;
    @Inject InternalCache internalCache;
    @Inject LocalBroadcastManager localBroadcastManager;

    /**
     * Guards instance creation and the started flag; initialize's nested call to start re-enters
     * the same monitor, which Java allows.
     */
    private static final Object LOCK = new Object();

    /**
     * Set once by initialize and never cleared, so any second initialize throws.
     */
    private static AldeRixSDKManager instance;
    private boolean started;
    /**
     * Targets BackgroundService; start and stop pass this same intent, so both refer to the same
     * service.
     */
    private final Intent mKeepAlive;
    /**
     * Static and read by the relay created in initialize, so listeners added before or after
     * initialization are all reached.
     */
    private static Set<AlderixListener> mListeners = new HashSet<>();

    /***
     * Initialize the AldeRix SDK
     * @param context Context of the Android Application for which the SDK is to be initialized.
     * @param apiKey API key for the AldeRix account
     */

    public static void initialize(Context context, String apiKey) {
        // Uses the default base URL and starts automatically unless a saved state says otherwise.
        initialize(context, apiKey, Constants.DEFAULT_BASE_URL, true);
    }

    public static void initialize(Context context, String apiKey, boolean autoStart) {
        initialize(context, apiKey, Constants.DEFAULT_BASE_URL, autoStart);
    }

    public static void initialize(Context context, String apiKey, String baseUrl) {
        initialize(context, apiKey, baseUrl, true);
    }

    /**
     * The steps run in a fixed order: the instance must exist before injection fills its fields,
     * and injection must come before saveFingerprint and the preference read, which use those
     * fields; start comes last.
     */
    public static void initialize(Context context, String apiKey, String baseUrl, boolean autoStart) {
        synchronized (LOCK) {
            Log.d(TAG, "Initializing AldeRix SDK...");
            if (instance != null) {
                // Repeated initialization is rejected even when the arguments are identical.
                throw new RuntimeException("AldeRix SDK is already launched");
            }
            // Below API 18 it returns silently with instance still null, so later calls throw as
            // uninitialized.
            if (!Utils.isAndroidOsCompatible()) return;
            instance = new AldeRixSDKManager(context);
            Injector.init(new AldeRixSDKModule(new AldeRixContext(context, baseUrl, apiKey, "2.2.4"), new AlderixListener() {

                @Override
                public void didChangeTagsSet(BeaconNotificationObject beaconNotificationObject) {
                    for (AlderixListener cur : mListeners) {
                        cur.didChangeTagsSet(beaconNotificationObject);
                    }
                }
            }));
            Injector.inject(instance);
            // May broadcast SDKReset when the stored fingerprint differs; this happens before any
            // start broadcast.
            instance.saveFingerprint(apiKey, baseUrl);
            // A stored start/stop state wins; autoStart applies when none was saved yet
            if (instance.preference.getBoolean(STARTED, autoStart)) {
                start();
            }
        }
    }

    /**
     * Start AldeRix service.
     * Typically, this method is called after SDK is initialized.
     */
    public static void start() {
        synchronized (LOCK) {
            throwExceptionIfNotInitialized();
            // A second start is a no-op, so services are not started twice and SDKStarted is not
            // sent again.
            if (!instance.started) {
                Log.d(TAG, "Starting AldeRix SDK...");
                instance.realBeaconService.start();
                instance.virtualBeaconService.start();
                instance.appContext.startService(instance.mKeepAlive);
                // Persisting true makes the next initialize start the SDK even if autoStart is
                // false.
                instance.preference.setBoolean(STARTED, true);
                instance.localBroadcastManager.sendBroadcast(new SDKStarted());
                instance.started = true;
            }
        }
    }

    /***
     * Stop AldeRix service.
     * This method will have to be called if, for some reason, you wish to stop the AldeRix SDK.
     */
    public static void stop() {
        synchronized (LOCK) {
            throwExceptionIfNotInitialized();
            if (instance.started) {
                Log.d(TAG, "Stopping AldeRix SDK!");
                instance.realBeaconService.stop();
                instance.virtualBeaconService.stop();
                instance.appContext.stopService(instance.mKeepAlive);
                // Persisting false keeps the next initialize stopped even if autoStart is true.
                instance.preference.setBoolean(STARTED, false);
                instance.localBroadcastManager.sendBroadcast(new SDKStopped());
                instance.started = false;
            }
        }
    }

    /***
     * @return boolean, true or false. True if SDK is already started.
     */

    public static boolean isStarted() {
        synchronized (LOCK) {
            throwExceptionIfNotInitialized();
            return instance.started;
        }
    }

    /***
     * Use this API to update metadata from the devices.
     * @param metadata HashMap for the metadata to be added or modified
     * @param completionHandler Provide a completion block from invoker
     */

    public static void updateMetadata(final HashMap<String, Object> metadata, final CompletionHandler completionHandler) {
        // Throws if not initialized; when stopped, it returns without sending a request and
        // without calling the completion handler.
        if (!isStarted()) return;

        final String METADATA_HASH = "METADATA_HASH";
        // Hashes the JSON of the map with its keys sorted, so {"b":1,"a":2} and {"a":2,"b":1} give
        // the same hash.
        final String currentMetadataHash = Utils.createHash(metadata);
        String lastMetadataHash = instance.preference.getString(METADATA_HASH, null);

        // Unchanged metadata is reported as success without a request
        if (currentMetadataHash.equals(lastMetadataHash)) {
            completionHandler.onUpdateCompleted(true, null);
            return;
        }

        new UpdateMetadataRequest(instance.aldeRixContext, metadata).
                invoke(new Callback<UpdateMetadataResponse>() {
                    @Override
                    public void onSuccess(UpdateMetadataResponse response) {
                        // The hash is stored only on success, so after a failed update identical
                        // metadata is sent again on the next call.
                        instance.preference.setString(METADATA_HASH, currentMetadataHash);
                        completionHandler.onUpdateCompleted(true, null);
                    }

                    @Override
                    public void onError(UpdateMetadataResponse response, Throwable e) {
                        completionHandler.onUpdateCompleted(false, new Exception(e.getMessage(), e));
                    }
                });
    }

    /**
     * Works before initialize as well, because the set is static.
     */
    public static void addListener(AlderixListener listener){
        mListeners.add(listener);
    }

    public static void removeListener(AlderixListener listener){
        mListeners.remove(listener);
    }

    private static void throwExceptionIfNotInitialized() {
        if (instance == null) {
            throw new RuntimeException("AldeRix SDK must be initialized");
        }
    }

    private AldeRixSDKManager(Context context) {
        // Only the keep-alive intent is set here; Injector.inject fills every other field
        // afterwards.
        mKeepAlive = new Intent(context, BackgroundService.class);
    }

    /**
     * On the first run there is no stored fingerprint, so no reset is sent. After that, a
     * fingerprint from aldeRixContext that differs from the stored one sends an SDKReset
     * broadcast. The new value is stored in both cases.
     */
    private void saveFingerprint(String apiKey, String baseUrl) {
        final String FINGER_PRINT = "FINGER_PRINT";
        String oldHash = preference.getString(FINGER_PRINT, null);
        String newHash = aldeRixContext.getFingerprint();
        if (oldHash != null && !newHash.equals(oldHash)) {
            localBroadcastManager.sendBroadcast(new SDKReset());
        }
        preference.setString(FINGER_PRINT, newHash);
    }
}
