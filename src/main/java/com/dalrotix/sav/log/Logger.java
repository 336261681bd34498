/*
 * Static wrappers around android.util.Log for verbose, error, info and warning output, each
 * forwarding its tag and message only when LOG_ENABLE is true.
 */
package com.dalrotix.sav.log;

import android.util.Log;

public class Logger {

    /**
     * Because this is false, every wrapper here emits nothing.
     */
    private static final boolean LOG_ENABLE = false;

    public static void v(String target, String message) {
        if (LOG_ENABLE) {
            Log.v(target, message);
        }
    }

    public static void e(String target, String message) {
        if (LOG_ENABLE) {
            Log.e(target, message);
        }
    }

    public static void i(String target, String message) {
        if (LOG_ENABLE) {
            Log.i(target, message);
        }
    }

    public static void w(String target, String message) {
        if (LOG_ENABLE) {
            Log.w(target, message);
        }
    }

}
