/*
 * Stand-in for the com.eaglesakura library's LogUtil (no registry serves that library):
 * writes to android.util.Log while output is on.
 */
package com.eaglesakura.lib.android.game.util;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "firecorps";

    private static boolean output = true;

    public static void setOutput(boolean on) {
        output = on;
    }

    public static void log(String message) {
        if (output) {
            Log.d(TAG, String.valueOf(message));
        }
    }

    public static void log(Throwable e) {
        if (output) {
            Log.d(TAG, String.valueOf(e), e);
        }
    }
}
