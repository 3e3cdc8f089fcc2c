/*
 * The device records, kept as one JSON map (id -> record) under KEY_DEVICES, and the id of the
 * current device under KEY_CURRENT_ID. loadDevice parses a fresh copy of the current record, so
 * callers edit it freely and write it back with saveDevice.
 */
package dradazo.itaffy.me.dradazo.util;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class DeviceStore {
    public static final String KEY_DEVICES = "KEY_DEVICES";
    public static final String KEY_CURRENT_ID = "KEY_CURRENT_ID";
    private static final String[] ACCESSORY_LISTS = {"security_accessory", "remote_accessory",
            "camera_accessory", "hd_camera_accessory", "switch_accessory", "siren_accessory"};

    // Sub-type code (characters 1-2 of a din id) -> type name. The codes are the security types
    // the follow screens know (SwitchSeptActivity); the names only say what the screens show of
    // them: door open/close for 0B and 06 and the codes grouped with them, water level for 0E/5F.
    private static final Map<String, String> TYPE_NAMES = new HashMap<String, String>();

    static {
        for (String code : "13 14 15 17 1B 1F 09 0A 05 02 08 01 04 07 30 0D 5C 31 32 33".split(" ")) {
            TYPE_NAMES.put(code, "Sensor " + code);
        }
        for (String code : new String[]{"0B", "50", "19"}) {
            TYPE_NAMES.put(code, "Door Sensor");
        }
        for (String code : new String[]{"06", "CC"}) {
            TYPE_NAMES.put(code, "Door Contact");
        }
        for (String code : new String[]{"0E", "5F"}) {
            TYPE_NAMES.put(code, "Water Sensor");
        }
    }

    private static Map<String, Object> loadDevices() {
        Map<String, Object> devices = new Gson().fromJson(DatabaseHelper.getString(KEY_DEVICES), Map.class);
        return devices != null ? devices : new LinkedHashMap<String, Object>();
    }

    // Null until a device has been saved.
    public static String getCurrentId(DatabaseHelper db) {
        return DatabaseHelper.getString(KEY_CURRENT_ID);
    }

    // The current device record, or null when there is none.
    public static Map<String, Object> loadDevice(DatabaseHelper db) {
        String id = getCurrentId(db);
        return id == null ? null : (Map<String, Object>) loadDevices().get(id);
    }

    // Stores the record under its own "id"; the first device saved becomes the current one.
    public static void saveDevice(DatabaseHelper db, Map<String, Object> device) {
        Map<String, Object> devices = loadDevices();
        String id = (String) device.get("id");
        devices.put(id, device);
        DatabaseHelper.put(KEY_DEVICES, devices);
        if (getCurrentId(db) == null) {
            DatabaseHelper.put(KEY_CURRENT_ID, id);
        }
    }

    // Null for an unknown code.
    public static String getAccessoryTypeName(String sType) {
        return TYPE_NAMES.get(sType);
    }

    // The name of the current device's accessory with this din id, or null.
    public static String findAccessoryName(DatabaseHelper db, String dinId) {
        Map<String, Object> device = loadDevice(db);
        for (String list : ACCESSORY_LISTS) {
            String name = findName(device, list, "accessory_din_id", dinId);
            if (name != null) {
                return name;
            }
        }
        return null;
    }

    // The name of the current device's HD camera with this code as its accessory_id, or null.
    public static String findAccessoryNameByCode(DatabaseHelper db, String code) {
        return findName(loadDevice(db), "hd_camera_accessory", "accessory_id", code);
    }

    private static String findName(Map<String, Object> device, String list, String key, String value) {
        ArrayList<Map<String, Object>> accessories = device == null ? null : (ArrayList<Map<String, Object>>) device.get(list);
        if (accessories != null) {
            for (Map<String, Object> accessory : accessories) {
                if (value.equals(accessory.get(key))) {
                    return (String) accessory.get("accessory_name");
                }
            }
        }
        return null;
    }
}
