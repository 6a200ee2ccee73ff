/*
 * Turns a path, an optional body and a response class into one HTTP exchange. invoke hands send to
 * a single shared worker thread, so requests from the whole SDK run one at a time in the order
 * they were submitted. It then posts the parsed result or the exception to the main looper. send
 * resolves the path against the base URL, adds the key and device headers, writes the body as JSON
 * when there is one, and has Gson read the reply into the response type.
 */
package io.alderix.sdk.client;

import android.os.Handler;
import android.os.Looper;

import io.alderix.sdk.AldeRixContext;
import io.alderix.sdk.misc.Utils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * A call to the server: a POST of the body as JSON, or a GET without one. It is sent off the
 * main thread, and calls back on it.
 */
public class Request<T> {

    /**
     * One thread serves every Request instance, so a slow reply delays all the requests queued
     * after it.
     */
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    private final AldeRixContext aldeRixContext;
    private final String path;
    private final Object body;
    private final Class<T> responseType;

    public Request(AldeRixContext aldeRixContext, String path, Object body, Class<T> responseType) {
        this.aldeRixContext = aldeRixContext;
        this.path = path;
        this.body = body;
        this.responseType = responseType;
    }

    public void invoke(final Callback<T> callback) {
        // Created before the hop, so callbacks are posted to the main looper whatever thread
        // called invoke.
        final Handler mainThread = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            try {
                T response = send();
                mainThread.post(() -> callback.onSuccess(response));
            } catch (Exception e) {
                // Runtime failures such as a Gson parse error are caught too, so every request
                // ends in exactly one callback.
                mainThread.post(() -> callback.onError(null, e));
            }
        });
    }

    private T send() throws IOException {
        URL url = new URL(new URL(aldeRixContext.getBaseUrl()), path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestProperty("X-Api-Key", aldeRixContext.getApiKey());
            connection.setRequestProperty("X-Device-Id", Utils.getUniqueID(aldeRixContext.getApplicationContext()));
            // Without a body no output stream is opened, so the connection stays a GET; with one,
            // setDoOutput turns it into a POST.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.getOutputStream().write(Utils.getGson().toJson(body).getBytes("UTF-8"));
            }
            // Throws for an error status
            return Utils.getGson().fromJson(new InputStreamReader(connection.getInputStream(), "UTF-8"), responseType);
        } finally {
            // Runs after a successful read and after a throw alike.
            connection.disconnect();
        }
    }
}
