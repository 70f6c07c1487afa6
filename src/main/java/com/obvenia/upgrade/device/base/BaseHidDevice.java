/*
 * Models a USB HID device that shows up in two identities. In normal mode it is matched by a
 * vendor id and a product-id range. In bootloader mode it is matched by a single vendor/product
 * pair. Every lookup rescans the devices currently attached through the shared UsbManager, and
 * nothing is cached between calls. Subclasses supply enterBootLoader and upgrade, and they can use
 * the two polling helpers to wait for the device to switch identity.
 */
package com.obvenia.upgrade.device.base;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Range;

import com.obvenia.upgrade.utils.CommonLog;
import com.obvenia.upgrade.utils.CommonUtils;
import com.obvenia.upgrade.utils.UsbManagerHolder;
import com.obvenia.upgrade.utils.UsbUtil;

import java.util.List;

public abstract class BaseHidDevice {
    private int mVendorId;
    private Range<Integer> mProductIdRange;

    private int mBootLoaderVendorId;
    private int mBootLoaderProductId;

    public BaseHidDevice(int vendorId, Range<Integer> productIdRange,
                         int bootLoaderVendorId, int bootLoaderProductId) {
        mVendorId = vendorId;
        mProductIdRange = productIdRange;

        mBootLoaderVendorId = bootLoaderVendorId;
        mBootLoaderProductId = bootLoaderProductId;
    }

    /**
     * Returns the first match in the order UsbUtil.getDevices lists them, or null when no attached
     * device matches.
     */
    public UsbDevice getUsbDevice() {
        UsbManager usbManager = UsbManagerHolder.i().getUsbManager();
        List<UsbDevice> usbDeviceList = UsbUtil.getDevices(usbManager);
        for (UsbDevice usbDevice: usbDeviceList) {
            if (UsbUtil.isTargetDevice(usbDevice, mVendorId, mProductIdRange)) {
                return usbDevice;
            }
        }
        return null;
    }

    public UsbDevice getBootLoaderDevice() {
        UsbManager usbManager = UsbManagerHolder.i().getUsbManager();
        List<UsbDevice> usbDeviceList = UsbUtil.getDevices(usbManager);
        for (UsbDevice usbDevice: usbDeviceList) {
            // Bootloader mode is matched by one exact product id rather than by a range.
            if (UsbUtil.isTargetDevice(usbDevice, mBootLoaderVendorId, mBootLoaderProductId)) {
                return usbDevice;
            }
        }
        return null;
    }

    public abstract void enterBootLoader();

    public abstract boolean upgrade(String upgradeFilePath);

    /**
     * Polls at most 10 times with a 2 s sleep before each check, so it gives up after about 20 s.
     * It returns nothing either way, so the caller must look the device up again to learn whether
     * the switch happened.
     */
    protected void waitingToEnterBootloader() {
        UsbDevice usbDevice;
        for (int i = 0; i < 10; ++i) {
            // The sleep comes before the check, so even a device that is already present costs at
            // least 2 s.
            CommonUtils.safeSleep(2000L);
            usbDevice = getBootLoaderDevice();
            if (usbDevice != null) {
                CommonLog.i("[" + this.getClass().getSimpleName()
                        + "] enter bootloader mode succeeded.");
                break;
            }
            CommonLog.i("[" + this.getClass().getSimpleName()
                    + "] waiting to enter bootloader mode - " + i);
        }
    }

    /**
     * Same 10 × 2 s polling as waitingToEnterBootloader, but it waits for the normal-mode device
     * to reappear.
     */
    protected void waitingToExitBootloader() {
        UsbDevice usbDevice;
        for (int i = 0; i < 10; ++i) {
            CommonUtils.safeSleep(2000L);
            usbDevice = getUsbDevice();
            if (usbDevice != null) {
                CommonLog.i("[" + this.getClass().getSimpleName()
                        + "] exit bootloader mode succeeded.");
                break;
            }
            CommonLog.i("[" + this.getClass().getSimpleName()
                    + "] waiting to exit bootloader mode - " + i);
        }
    }
}
