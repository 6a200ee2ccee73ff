/*
 * Static helpers shared across the SDK: a lazily built Gson, SHA-512 hashing into Base64 text, and
 * checks of network, OS level, location and Bluetooth state. The map hash serializes through the
 * shared Gson with sorted keys, so equal maps give equal hashes; callers compare these with stored
 * values to skip repeated requests. The checks read platform settings and services on each call
 * and keep no state of their own.
 */
package io.alderix.sdk.misc;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.realm.RealmObject;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class Utils {

    private static final String TAG = Utils.class.getName();
    /**
     * Built on the first getGson call rather than when the class loads.
     */
    private static final Lazy<Gson> gsonReference = createLazyGson();

    private static Lazy<Gson> createLazyGson() {
        return new Lazy<>(new Lazy.LazyInitializer<Gson>() {
            @Override
            public Gson createObject() {
                return new GsonBuilder()
                        .setExclusionStrategies(new ExclusionStrategy() {
                            @Override
                            public boolean shouldSkipField(FieldAttributes f) {
                                // Skips fields declared on the RealmObject base class itself, so
                                // subclasses serialize only their own fields.
                                return f.getDeclaringClass().equals(RealmObject.class);
                            }

                            @Override
                            public boolean shouldSkipClass(Class<?> clazz) {
                                return false;
                            }
                        })
                        .create();
            }
        });
    }

    public static Gson getGson() {
        return gsonReference.getObject();
    }

    public static String getUniqueID(Context context) {
        return Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * A null input is hashed as the empty string. The 64-byte SHA-512 digest becomes 88 Base64
     * characters, two of them padding because 64 bytes leave one byte past a multiple of three;
     * NO_WRAP keeps the result on one line.
     */
    public static String createHash(String input) {
        String missingDependencies;
        try {
            if (input == null) {
                input = "";
            }
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            byte[] raw = md.digest(input.getBytes("UTF-8"));
            byte[] base64 = Base64.encode(raw, Base64.NO_WRAP);
            return new String(base64, "UTF-8");
        } catch (NoSuchAlgorithmException e) {
            Log.wtf(TAG, "SHA-512 Algorithm is not supported", e);
            missingDependencies = "SHA-512";
        } catch (UnsupportedEncodingException e) {
            Log.wtf(TAG, "UTF-8 encoding is not supported", e);
            missingDependencies = "UTF-8 encoding";
        }
        // Reached only after a catch block; a missing digest or encoding becomes an unchecked
        // exception that names what was missing.
        throw new RuntimeException("Cannot proceed. Missing dependencies: " + missingDependencies);
    }

    /**
     * True when any Wi-Fi or mobile network is connected or connecting; other network types are
     * not counted.
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnectedOrConnecting()) haveConnectedWifi = true;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnectedOrConnecting()) haveConnectedMobile = true;
        }
        return haveConnectedWifi || haveConnectedMobile;

    }

    public static boolean isAndroidOsCompatible() {
        // JELLY_BEAN_MR2 is API level 18.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Log.e(TAG, "AldeRix SDK requires Android 4.3 and up");
            return false;
        }
        return true;
    }

    public static boolean isLocationEnabled(Context context) {
        int locationMode = Settings.Secure.LOCATION_MODE_OFF;
        // From KitKat on, the LOCATION_MODE setting is read; if it is absent the mode stays OFF
        // and the result is false. Older releases count location as on when the list of allowed
        // providers is non-empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } else {
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    public static boolean isBluetoothAdapterOn() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A device with no adapter, such as one without Bluetooth, reads as off.
        if (bluetoothAdapter == null) {
            return false;
        }
        return bluetoothAdapter.isEnabled();
    }

    /**
     * A null map hashes as an empty JSON object. A null key makes the TreeMap copy throw
     * NullPointerException. For example, {b=1, a=2} becomes {"a":2,"b":1} before hashing.
     */
    public static String createHash(Map<String, Object> metadata) {
        // Sorted keys give the same JSON, and so the same hash, for equal maps
        SortedMap<String, Object> sortedMap = (metadata == null) ? new TreeMap<String, Object>() : new TreeMap<>(metadata);
        return Utils.createHash(Utils.getGson().toJson(sortedMap));
    }
}
