package com.zoho.remotecontrolplugin.logging;

import android.util.Log;

/**
 * Writes the plugin's messages to android.util.Log under one tag.
 */
public class DefaultLogger {

    private static final String TAG = "RemoteControlPlugin";

    /**
     * Logs the message at info level when log is true.
     */
    public static void info(String message, boolean log) {
        if (log) {
            Log.i(TAG, String.valueOf(message));
        }
    }

    public static void error(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void error(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }
}
