package com.velrevia.push;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the push server client of the HD camera SDK. It contacts no server: it keeps here,
 * in this process, the registrations (server, camera UID and push address to subscription ID) and bindings
 * (subscription ID to push address) that the push server would hold. Results: 0 ok, -1 failed.
 */
public class HiPushAPI {
    private static final Map<String, Integer> registrations = new HashMap<>();
    private static final Map<Integer, String> bindings = new HashMap<>();

    public static synchronized int HIPUSHRegist(String uid, String addr, int[] subId, String server) {
        if (uid == null || addr == null) {
            return -1;
        }
        String key = server + "/" + uid + "/" + addr;
        Integer id = registrations.get(key);
        if (id == null) {
            // IDs start at 2: HiPushSDK.unbind takes 1 and below for "no ID yet"
            id = registrations.size() + 2;
            registrations.put(key, id);
        }
        subId[0] = id;
        return 0;
    }

    public static synchronized int HIPUSHBind(int subId, String addr, String server) {
        if (!registrations.containsValue(subId)) {
            return -1;
        }
        bindings.put(subId, addr);
        return 0;
    }

    public static int HIPUSHBindExt(String uid, String addr, int[] subId, String server) {
        int ret = HIPUSHRegist(uid, addr, subId, server);
        return ret != 0 ? ret : HIPUSHBind(subId[0], addr, server);
    }

    public static synchronized int HIPUSHUnBind(int subId, String addr, String server) {
        if (addr == null || !addr.equals(bindings.get(subId))) {
            return -1;
        }
        bindings.remove(subId);
        return 0;
    }

    public static int HIPUSHUnBindExt(String addr, int subId, String server) {
        return HIPUSHUnBind(subId, addr, server);
    }
}
