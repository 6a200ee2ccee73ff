/*
 * A typed wrapper over one private SharedPreferences file named io.alderix.sdk, which every key
 * shares; a read returns the default when its key is absent.
 */
package io.alderix.sdk.misc;

import android.content.Context;
import android.content.SharedPreferences;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The SDK's stored state, kept in SharedPreferences so that it outlives the process.
 */
@Singleton
public class Preference {

    private final SharedPreferences preferences;

    @Inject
    public Preference(Context context) {
        preferences = context.getSharedPreferences("io.alderix.sdk", Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void setBoolean(String key, boolean value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read straight afterwards sees the new value.
        preferences.edit().putBoolean(key, value).apply();
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    /**
     * A null value removes the key.
     */
    public void setString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
