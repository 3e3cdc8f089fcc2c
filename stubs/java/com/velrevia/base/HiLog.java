package com.velrevia.base;

import android.util.Log;

/**
 * Stand-in for the HD camera SDK's logger: writes to Logcat under one tag.
 */
public class HiLog {
    private static final String TAG = "HiSDK";

    public static void v(String msg) {
        Log.v(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
