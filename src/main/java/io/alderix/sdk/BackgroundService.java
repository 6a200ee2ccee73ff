/*
 * Does no work of its own, and onBind returns null, so the service can be started and stopped but
 * not bound.
 */
package io.alderix.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keep-alive service, started and stopped together with the SDK, so that the process keeps
 * tracking while the app is in the background.
 */
public class BackgroundService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
