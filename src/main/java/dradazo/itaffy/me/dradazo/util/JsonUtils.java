/*
 * Reads of a JSONObject that give a default (empty, false, 0) for a missing key.
 */
package dradazo.itaffy.me.dradazo.util;

import org.json.JSONObject;

public class JsonUtils {

    public static String getString(JSONObject object, String key) {
        return object.optString(key);
    }

    public static boolean getBoolean(JSONObject object, String key) {
        return object.optBoolean(key);
    }

    public static int getInt(JSONObject object, String key) {
        return object.optInt(key);
    }

    public static boolean has(JSONObject object, String key) {
        return object.has(key);
    }
}
