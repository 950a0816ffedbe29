package com.talbetro.logger;

import com.talbetro.log.Log;

/**
 * Logs the capture's milestones, each under a tag of its own.
 */
public final class VDLogger {
    private static final String LOG_TAG = "VDLogger";

    private VDLogger() {
    }

    public static void logTag(String tag, String message) {
        Log.i(LOG_TAG, tag + ": " + message);
    }
}
