/*
 * Thin wrappers over android.util.Log that tag each message with a fixed SDK tag, except the
 * two-argument i, which uses the caller's tag.
 */
package com.games.gp.sdks;

import android.util.Log;

public class Logger {
    private static final String TAG = "GPSDK";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void printStackTrace(Throwable e) {
        Log.e(TAG, Log.getStackTraceString(e));
    }
}
