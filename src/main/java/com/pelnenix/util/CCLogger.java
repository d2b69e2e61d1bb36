/*
 * Passes error messages with their tag to Android's log at error level.
 */
package com.pelnenix.util;

import android.util.Log;

/**
 * Writes the app's log messages to Android's log.
 */
public class CCLogger {
    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
