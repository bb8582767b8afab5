/*
 * Passes each log call straight to android.util.Log with the same tag, message and throwable.
 */
package com.aldelia.plugin;

import android.util.Log;

public class AldeliaLog {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }
}
