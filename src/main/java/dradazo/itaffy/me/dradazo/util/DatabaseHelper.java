/*
 * The app's key-value store, kept in one SharedPreferences file. Strings are stored raw, any other
 * value as Gson JSON, read back with getString. All methods are static; an instance only hands
 * over the context, so calls through an instance reach the same store.
 */
package dradazo.itaffy.me.dradazo.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

public class DatabaseHelper {
    private static final String STORE_NAME = "dradazo_db";
    private static Context context;

    public DatabaseHelper(Context context) {
        DatabaseHelper.context = context.getApplicationContext();
    }

    private static SharedPreferences prefs() {
        return context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
    }

    public static void put(String key, Object value) {
        String text = value instanceof String ? (String) value : new Gson().toJson(value);
        prefs().edit().putString(key, text).apply();
    }

    // Null when the key is absent.
    public static String getString(String key) {
        return prefs().getString(key, null);
    }

    public static boolean getBoolean(String key) {
        return prefs().getBoolean(key, false);
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static long getLong(String key) {
        return prefs().getLong(key, 0);
    }

    public static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public static boolean hasKey(String key) {
        return prefs().contains(key);
    }

    public static void removeKey(String key) {
        prefs().edit().remove(key).apply();
    }
}
