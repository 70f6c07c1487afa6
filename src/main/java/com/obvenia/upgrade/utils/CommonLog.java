/*
 * Static logging wrapper that sends every message to Android's Log under one fixed tag. Each level
 * is gated by a compile-time constant flag; verbose and debug are off, so their calls do nothing.
 * Null or empty messages are dropped, and a Throwable is turned into its stack-trace text before
 * being logged at error level.
 */
package com.obvenia.upgrade.utils;

import android.text.TextUtils;
import android.util.Log;

public class CommonLog {

    private static final String TAG = "UpgradeSDK";

    // level on
    private static final boolean verboseEnabled = false;
    private static final boolean infoEnabled = true;
    private static final boolean debugEnabled = false;
    private static final boolean warnEnabled = true;
    private static final boolean errorEnabled = true;

    private CommonLog() {
    }

    public static void v(String msg) {
        if (verboseEnabled) {
            if (!TextUtils.isEmpty(msg)) {
                Log.v(TAG, msg);
            }
        }
    }

    public static void i(String msg) {
        if (infoEnabled) {
            if (!TextUtils.isEmpty(msg)) {
                Log.i(TAG, msg);
            }
        }
    }

    public static void d(String msg) {
        if (debugEnabled) {
            if (!TextUtils.isEmpty(msg)) {
                Log.d(TAG, msg);
            }
        }
    }

    public static void w(String msg) {
        if (warnEnabled) {
            if (!TextUtils.isEmpty(msg)) {
                Log.w(TAG, msg);
            }
        }
    }

    public static void e(String msg) {
        if (errorEnabled) {
            if (!TextUtils.isEmpty(msg)) {
                Log.e(TAG, msg);
            }
        }
    }

    /**
     * Goes through e(String), so a stack trace that comes back empty is dropped like any empty
     * message.
     */
    public static void e(Throwable throwable) {
        if (errorEnabled) {
            if (throwable != null) {
                e(Log.getStackTraceString(throwable));
            }
        }
    }

    /**
     * The message must be non-empty even when an exception is given; with an empty message the
     * exception is not logged either.
     */
    public static void e(String msg, Exception exception) {
        if (errorEnabled) {
            if (!TextUtils.isEmpty(msg)) {
                Log.e(TAG, msg, exception);
            }
        }
    }
}
