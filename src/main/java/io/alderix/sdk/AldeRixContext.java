/*
 * Holds the application context, the server's base URL and the api key for requests and the Dagger
 * module to read. getFingerprint hashes the key and the URL together.
 */
package io.alderix.sdk;

import android.content.Context;

import io.alderix.sdk.misc.Utils;

/**
 * What the SDK was initialized with: the application, the server and the account.
 */
public class AldeRixContext {

    private final Context applicationContext;
    private final String baseUrl;
    private final String apiKey;

    public AldeRixContext(Context context, String baseUrl, String apiKey, String version) {
        // The application context is kept rather than the caller's, so this long-lived object does
        // not hold on to an Activity that was passed in.
        this.applicationContext = context.getApplicationContext();
        this.baseUrl = baseUrl;
        this.apiKey = apiKey;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getApiKey() {
        return apiKey;
    }

    /**
     * Changes when the account or the server changes.
     */
    public String getFingerprint() {
        return Utils.createHash(apiKey + "@" + baseUrl);
    }
}
