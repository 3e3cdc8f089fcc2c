/*
 * Stand-in for the analytics agent (a hosted analytics service, not rebuilt here): while enabled
 * it only logs each screen's start, resume, pause and stop.
 */
package com.analytics.agent;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class StatsAgent {
    private static boolean enabled;

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static void onResume(Context context) {
        log("resume", context);
    }

    public static void onPause(Context context) {
        log("pause", context);
    }

    public static void onStart(Activity activity) {
        log("start", activity);
    }

    public static void onStop(Activity activity) {
        log("stop", activity);
    }

    private static void log(String what, Context context) {
        if (enabled) {
            Log.d("StatsAgent", what + " " + context.getClass().getSimpleName());
        }
    }
}
