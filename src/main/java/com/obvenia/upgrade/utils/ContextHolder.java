/*
 * Process-wide singleton holding the application Context, created on the first call to i(). The
 * first init call wins and later calls are ignored, and getContext returns null until init has
 * run.
 */
package com.obvenia.upgrade.utils;

import android.content.Context;

public class ContextHolder {

    private ContextHolder() {
    }

    private Context mContext;

    public static ContextHolder i() {
        return InstanceHolder.INSTANCE;
    }

    public void init(Context context) {
        if (mContext == null) {
            mContext = context.getApplicationContext();
        }
    }

    public Context getContext() {
        return mContext;
    }

    private static class InstanceHolder {

        private final static ContextHolder INSTANCE = new ContextHolder();
    }
}
