package com.welrarex.middleware.core;

import android.util.Log;

/**
 * Middleware's log. A message given without args is printed as is, so a '%' in it is kept.
 */
public class LogcatManager {

    private static final String TAG = "Middleware";

    public static void printLogcat(String format, Object... args) {
        Log.i(TAG, args.length == 0 ? format : String.format(format, args));
    }
}
