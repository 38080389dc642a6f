/*
 * Static wrappers over android.util.Log that write info and error messages under the shared tag
 * "level-app".
 */
package com.ralmerex.levelapp.androidappgeneratorv2.util;

import android.util.Log;

public class Logging {
    public static final String LOG_TAG = "level-app";

    public static void info(String message) {
        Log.i(LOG_TAG, message);
    }

    public static void error(String message, Throwable throwable) {
        Log.e(LOG_TAG, message, throwable);
    }
}
