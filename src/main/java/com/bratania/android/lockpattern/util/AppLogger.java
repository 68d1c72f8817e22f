package com.bratania.android.lockpattern.util;

import android.util.Log;

/**
 * Writes to the Android log. Messages may be null (an exception's getMessage()), so they are
 * logged as "null" rather than thrown on.
 */
public class AppLogger {

    public static void d(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
