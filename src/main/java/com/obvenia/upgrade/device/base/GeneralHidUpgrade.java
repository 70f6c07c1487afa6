/*
 * Drives one firmware upgrade for an EMR, touch or MCU device. The constructor picks the device
 * class and reads the currently installed version. upgrade validates the file and skips the flash
 * when the target version matches. It then hands off to upgradeDevice, which switches the device
 * into bootloader mode and flashes it, retrying the device lookup. A successful flash is announced
 * with an ACTION_FIRMWARE_UPDATED broadcast that carries the type name. The retry counter is
 * instance state, so concurrent upgrade calls on one instance would share it.
 */
package com.obvenia.upgrade.device.base;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.obvenia.upgrade.api.FWVersionApi;
import com.obvenia.upgrade.config.UpgradeSDKIntent;
import com.obvenia.upgrade.device.emr.EmrDevice;
import com.obvenia.upgrade.device.mcu.McuDevice;
import com.obvenia.upgrade.device.touch.FCTTouchDevice;
import com.obvenia.upgrade.device.touch.HXTouchDevice;
import com.obvenia.upgrade.model.UpgradeResult;
import com.obvenia.upgrade.model.UpgradeType;
import com.obvenia.upgrade.utils.CommonLog;
import com.obvenia.upgrade.utils.CommonUtils;
import com.obvenia.upgrade.utils.ContextHolder;
import com.obvenia.upgrade.utils.FileUtil;
import com.obvenia.upgrade.utils.ProductUtils;
import com.obvenia.upgrade.utils.UsbManagerHolder;
import com.obvenia.upgrade.utils.UsbUtil;
import com.obvenia.upgrade.utils.VersionUtils;

import java.io.File;

public class GeneralHidUpgrade {
    /**
     * The counter is pre-incremented and compared with this limit, so upgradeDevice runs at most 5
     * times per upgrade call before giving DEVICE_NOT_FOUND.
     */
    private static final int MAX_FIND_DEVICE_TIMES = 5;

    private UpgradeType mFirmwareType;
    private BaseHidDevice mHidDevice;
    private String mCurrentVersion;
    /**
     * Counts failed bootloader lookups; each upgrade call starts again from zero.
     */
    private int mFindDeviceRetryTimes = 0;

    public GeneralHidUpgrade(UpgradeType firmwareType) {
        mFirmwareType = firmwareType;
        // Only these three types are handled. Any other type leaves mHidDevice and mCurrentVersion
        // null, and the other methods dereference both.
        switch (firmwareType) {
            case EMR:
                mHidDevice = new EmrDevice();
                String emrVersion = FWVersionApi.getEmrVersion();
                CommonLog.i("[GeneralHidUpgrade] EMR version: " + emrVersion);
                // Only the EMR version is reduced by splitEmrVersion before it is compared. The
                // touch and MCU versions are compared exactly as the API returns them.
                mCurrentVersion = VersionUtils.splitEmrVersion(emrVersion);
                break;
            case TOUCH:
                // The touch implementation, FCT or HX, is chosen from the product's panel check.
                if (ProductUtils.isFCTXTouchPanel()) {
                    mHidDevice = new FCTTouchDevice();
                } else {
                    mHidDevice = new HXTouchDevice();
                }
                mCurrentVersion = FWVersionApi.getTouchVersion();
                break;
            case MCU:
                mHidDevice = new McuDevice();
                mCurrentVersion = FWVersionApi.getMcuVersion();
                break;
            default:
                break;
        }
    }

    /**
     * Looks only for the normal-mode identity, so a device sitting in bootloader mode reports
     * false.
     */
    public boolean isDeviceWorking() {
        return mHidDevice.getUsbDevice() != null;
    }

    /**
     * Checks run in order: existence, then readability, then length, then version. An empty file
     * gives UNKNOWN_ERROR. A null version file path skips the comparison and always flashes.
     */
    public UpgradeResult upgrade(String upgradeFilePath, String upgradeVersionFilePath) {
        UpgradeResult upgradeResult;
        if (!FileUtil.isFileExist(upgradeFilePath)) {
            upgradeResult = UpgradeResult.FILE_NOT_FOUND;
        } else if (!FileUtil.setReadableIfNecessary(upgradeFilePath)) {
            upgradeResult = UpgradeResult.FILE_CANNOT_BE_ACCESSED;
        } else {
            File updateFile = new File(upgradeFilePath);
            if (updateFile.length() == 0) {
                CommonLog.i("[GeneralHidUpgrade] upgrade file length is 0 when upgrade "
                        + mFirmwareType);
                return UpgradeResult.UNKNOWN_ERROR;
            }
            if (upgradeVersionFilePath != null) {
                // Only the target version is trimmed, and the comparison ignores case. Example:
                // current "v1.2" and target " V1.2\n" give SAME_VERSION.
                final String upgradeVersion = VersionUtils.readVersion(upgradeVersionFilePath,
                        mFirmwareType).trim();
                CommonLog.i("[GeneralHidUpgrade] " + mFirmwareType + " current version is "
                        + mCurrentVersion + ", target version is " + upgradeVersion);

                if (mCurrentVersion.equalsIgnoreCase(upgradeVersion)) {
                    return UpgradeResult.SAME_VERSION;
                }
            }
            // Reset before the first attempt so each call gets the full retry budget.
            mFindDeviceRetryTimes = 0;
            upgradeResult = upgradeDevice(upgradeFilePath);
            if (upgradeResult == UpgradeResult.SUCCESS) {
                CommonLog.i("[GeneralHidUpgrade] " + mFirmwareType + " upgrade succeeded.");
                // Sent only on SUCCESS. The extra holds the enum name, for example "MCU".
                Intent intent = new Intent(UpgradeSDKIntent.ACTION_FIRMWARE_UPDATED);
                intent.putExtra(UpgradeSDKIntent.EXTRA_FIRMWARE_NAME, mFirmwareType.name());
                ContextHolder.i().getContext().sendBroadcast(intent);
            }
        }
        return upgradeResult;
    }

    private UpgradeResult upgradeDevice(String upgradeFilePath) {
        UpgradeResult upgradeResult = UpgradeResult.UNKNOWN_ERROR;
        UsbDevice usbDevice = mHidDevice.getUsbDevice();

        // MCU is always told to enter bootloader mode, even when its normal-mode device was not
        // found. Other types without a normal-mode device only wait 2 s and then look for a
        // bootloader device, which covers a device that is already in bootloader mode.
        if (usbDevice != null || mFirmwareType == UpgradeType.MCU) {
            mHidDevice.enterBootLoader();
        } else {
            CommonUtils.safeSleep(2000L);
        }

        // A single lookup with no polling here, so any waiting has to happen inside
        // enterBootLoader.
        UsbDevice bootLoaderDevice = mHidDevice.getBootLoaderDevice();

        if (bootLoaderDevice != null) {
            boolean upgradeSuccess = mHidDevice.upgrade(upgradeFilePath);
            // A failed flash maps to UNKNOWN_ERROR and is not retried. Only a missing bootloader
            // device leads to a retry.
            upgradeResult = upgradeSuccess ? UpgradeResult.SUCCESS : UpgradeResult.UNKNOWN_ERROR;
        } else {
            // Trace: failed lookups raise the counter to 1, 2, 3 and 4, each followed by a retry.
            // The fifth failure makes it 5, which is not below 5, so the result is
            // DEVICE_NOT_FOUND.
            if (++mFindDeviceRetryTimes < MAX_FIND_DEVICE_TIMES) {
                CommonLog.i("[GeneralHidUpgrade] " + mFirmwareType
                        + " device not found - " + mFindDeviceRetryTimes);
                // Log the attached devices, then retry the upgrade.
                UsbManager usbManager = UsbManagerHolder.i().getUsbManager();
                CommonLog.i("[GeneralHidUpgrade] current usb device list:\n"
                        + UsbUtil.getDevicesInfo(usbManager));
                // Each recursive attempt runs the whole sequence again, including another
                // enterBootLoader request or another 2 s wait.
                upgradeResult = upgradeDevice(upgradeFilePath);
            } else {
                upgradeResult = UpgradeResult.DEVICE_NOT_FOUND;
            }
        }
        return upgradeResult;
    }
}
