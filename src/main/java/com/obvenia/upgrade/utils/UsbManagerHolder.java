/*
 * Singleton that caches the system UsbManager. Call init with a Context before getUsbManager,
 * which returns null until then; init also hands the context to ContextHolder.
 */
package com.obvenia.upgrade.utils;

import android.content.Context;
import android.hardware.usb.UsbManager;

/**
 * @className: UsbManagerHolder
 * @description:
 * 1.manage usb manager
 */

public class UsbManagerHolder {

    /**
     * The JVM initialises this nested class on the first call to i(), so the single instance is
     * created lazily and only once.
     */
    private static class InstanceHolder {
        private final static UsbManagerHolder INSTANCE = new UsbManagerHolder();
    }

    private UsbManager mUsbManager;

    private UsbManagerHolder() {}

    public static UsbManagerHolder i() {
        return InstanceHolder.INSTANCE;
    }

    public void init(Context context) {
        ContextHolder.i().init(context);

        // A manager already obtained is kept, so later init calls do not replace it.
        if (mUsbManager == null) {
            mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        }
    }

    public UsbManager getUsbManager() {
        return mUsbManager;
    }
}
