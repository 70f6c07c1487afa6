/*
 * Drives firmware and OS upgrades for EMR, touch, home touch, MCU and Android. upgradeAll queues a
 * job on a shared single-thread executor. For each non-Android type, that job extracts the type's
 * image from one zip into a per-type cache path and flashes it through HomeTouchUtils or
 * GeneralHidUpgrade. It reports start, end and a final UpgradeInfo through an optional listener.
 * Cached images are deleted unless the flash returned UNKNOWN_ERROR, so getNotWorkingDeviceList
 * can later find leftovers whose device is not working and recoverDevice can re-flash them. Every
 * entry point calls UsbManagerHolder init with the context before touching devices.
 */
package com.obvenia.upgrade.api;

import android.content.Context;
import android.os.RecoverySystem;

import com.obvenia.upgrade.callback.OnUpgradeListener;
import com.obvenia.upgrade.config.PathConfigs;
import com.obvenia.upgrade.device.base.GeneralHidUpgrade;
import com.obvenia.upgrade.device.hometouch.HomeTouchUtils;
import com.obvenia.upgrade.model.UpgradeInfo;
import com.obvenia.upgrade.model.UpgradeResult;
import com.obvenia.upgrade.model.UpgradeType;
import com.obvenia.upgrade.utils.CommonLog;
import com.obvenia.upgrade.utils.CommonUtils;
import com.obvenia.upgrade.utils.FileUtil;
import com.obvenia.upgrade.utils.OtaUtil;
import com.obvenia.upgrade.utils.UsbManagerHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UpgradeApi {
    /**
     * Jobs queued by upgradeAll and recoverDevice run one at a time in submission order. The
     * public single-file upgrade does not use this executor and runs on the caller's thread.
     */
    private static final ExecutorService SINGLE_THREAD_EXECUTOR = Executors.newSingleThreadExecutor();

    private UpgradeApi() {

    }

    /**
     * Returns at once; the job runs the steps in the fixed order EMR, touch, home touch, MCU,
     * Android. Each step re-checks the zip, so a missing zip yields FILE_NOT_FOUND for all five
     * without stopping the sequence.
     */
    public static void upgradeAll(final Context context, final String zipFilePath, final OnUpgradeListener listener) {
        SINGLE_THREAD_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                onUpgradeStart(listener, UpgradeType.EMR);
                UpgradeResult emrUpgradeResult = upgrade(context, zipFilePath, UpgradeType.EMR);
                onUpgradeEnd(listener, UpgradeType.EMR, emrUpgradeResult);

                onUpgradeStart(listener, UpgradeType.TOUCH);
                UpgradeResult touchUpgradeResult = upgrade(context, zipFilePath, UpgradeType.TOUCH);
                onUpgradeEnd(listener, UpgradeType.TOUCH, touchUpgradeResult);

                onUpgradeStart(listener, UpgradeType.HOME_TOUCH);
                UpgradeResult homeTouchUpgradeResult = upgrade(context, zipFilePath, UpgradeType.HOME_TOUCH);
                onUpgradeEnd(listener, UpgradeType.HOME_TOUCH, homeTouchUpgradeResult);

                onUpgradeStart(listener, UpgradeType.MCU);
                UpgradeResult mcuUpgradeResult = upgrade(context, zipFilePath, UpgradeType.MCU);
                onUpgradeEnd(listener, UpgradeType.MCU, mcuUpgradeResult);

                // Android is attempted last. RecoverySystem.installPackage reboots the device into
                // recovery when it succeeds, so later work in this job may not get to run.
                onUpgradeStart(listener, UpgradeType.ANDROID);
                UpgradeResult androidUpgradeResult = upgrade(context, zipFilePath, UpgradeType.ANDROID);
                onUpgradeEnd(listener, UpgradeType.ANDROID, androidUpgradeResult);

                // Arguments go in the order EMR, touch, MCU, Android, home touch, which differs
                // from the order the steps ran in.
                onUpgradeCompleted(listener, new UpgradeInfo(
                        emrUpgradeResult,
                        touchUpgradeResult,
                        mcuUpgradeResult,
                        androidUpgradeResult,
                        homeTouchUpgradeResult));

                // If MCU flashed but Android did not return SUCCESS, no recovery reboot comes from
                // the Android step. In that case the device is rebooted here after a one-second
                // sleep.
                if (UpgradeResult.SUCCESS == mcuUpgradeResult && UpgradeResult.SUCCESS != androidUpgradeResult) {
                    CommonLog.i("[UpgradeApi] reboot system when mcu upgrade succeeded but Android upgrade failed.");
                    CommonUtils.safeSleep(1000L);
                    CommonUtils.executeCommand("reboot");
                }
            }
        });
    }

    /**
     * Flashes one file directly on the caller's thread, without unzipping. ANDROID takes the OTA
     * path. Home touch and the HID types get null as the version file, and no cache files are
     * created or deleted.
     */
    public static UpgradeResult upgrade(Context context, UpgradeType upgradeType, String fileFullPath) {
        UsbManagerHolder.i().init(context);
        if (!FileUtil.isFileExist(fileFullPath)) {
            return UpgradeResult.FILE_NOT_FOUND;
        }

        // Existence is checked before readability, so a missing path reports FILE_NOT_FOUND rather
        // than FILE_CANNOT_BE_ACCESSED.
        if (!FileUtil.setReadableIfNecessary(fileFullPath)) {
            return UpgradeResult.FILE_CANNOT_BE_ACCESSED;
        }

        if (UpgradeType.ANDROID == upgradeType) {
            return upgradeAndroid(context, fileFullPath);
        } else if (UpgradeType.HOME_TOUCH == upgradeType) {
            return HomeTouchUtils.upgrade(fileFullPath, null);
        } else {
            return new GeneralHidUpgrade(upgradeType).upgrade(fileFullPath, null);
        }
    }

    /**
     * Returns the types that have a cached image on disk and whose device now looks broken.
     * upgradeFirmware leaves such a file behind when the flash returned UNKNOWN_ERROR. Android is
     * never checked, and an empty list means there is nothing to recover.
     */
    public static List<UpgradeType> getNotWorkingDeviceList(Context context) {
        UsbManagerHolder.i().init(context);
        // Home touch is not probed through GeneralHidUpgrade; it has its own check below.
        final UpgradeType[] hidDevices = {UpgradeType.EMR, UpgradeType.TOUCH, UpgradeType.MCU};
        List<UpgradeType> notWorkingDeviceList = new ArrayList<>();
        for (UpgradeType upgradeType : hidDevices) {
            GeneralHidUpgrade hidUpgrade = new GeneralHidUpgrade(upgradeType);
            String destinationFilePath = PathConfigs.getUpgradeFileCachePath(context, upgradeType);

            // Only check the device status when a cached upgrade file exists.
            if (FileUtil.isFileExist(destinationFilePath) && !hidUpgrade.isDeviceWorking()) {
                CommonLog.i(upgradeType + " is not working.");
                notWorkingDeviceList.add(upgradeType);
            }
        }

        // Home touch counts as not working only when its reported version equals "0x00000000"
        // exactly. An empty version string does not match and is not reported.
        if (FileUtil.isFileExist(PathConfigs.getUpgradeFileCachePath(context, UpgradeType.HOME_TOUCH))
                && "0x00000000".equals(FWVersionApi.getHomeTouchVersion())) {
            notWorkingDeviceList.add(UpgradeType.HOME_TOUCH);
        }

        return notWorkingDeviceList;
    }

    /**
     * Re-flashes each listed type from its cache files on the executor, in list order. A null or
     * empty list returns without any callbacks. A duplicate entry is flashed again, and its later
     * result overwrites the earlier one in UpgradeInfo.
     */
    public static void recoverDevice(final Context context, final List<UpgradeType> notWorkingDeviceList, final OnUpgradeListener listener) {
        if (null == notWorkingDeviceList || notWorkingDeviceList.isEmpty()) {
            return;
        }

        UsbManagerHolder.i().init(context);
        SINGLE_THREAD_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Every slot starts as FILE_NOT_FOUND. updateUpgradeResult overwrites only the
                // slots for types in the list, so unlisted types keep FILE_NOT_FOUND.
                UpgradeInfo upgradeInfo = new UpgradeInfo(UpgradeResult.FILE_NOT_FOUND, UpgradeResult.FILE_NOT_FOUND, UpgradeResult.FILE_NOT_FOUND, UpgradeResult.FILE_NOT_FOUND, UpgradeResult.FILE_NOT_FOUND);
                for (UpgradeType upgradeType : notWorkingDeviceList) {
                    CommonLog.i(upgradeType + " is not working, re-upgrade.");
                    // Cache paths are passed straight to the flasher with no existence check here,
                    // unlike upgradeFirmware, which returns FILE_NOT_FOUND when extraction fails.
                    String upgradeFilePath = PathConfigs.getUpgradeFileCachePath(context, upgradeType);
                    String upgradeVersionFilePath = PathConfigs.getUpgradeVersionFileCachePath(context, upgradeType);

                    onUpgradeStart(listener, upgradeType);

                    UpgradeResult upgradeResult;
                    if (UpgradeType.HOME_TOUCH == upgradeType) {
                        upgradeResult = HomeTouchUtils.upgrade(upgradeFilePath, upgradeVersionFilePath);
                    } else {
                        upgradeResult = new GeneralHidUpgrade(upgradeType).upgrade(upgradeFilePath, upgradeVersionFilePath);
                    }
                    onUpgradeEnd(listener, upgradeType, upgradeResult);

                    updateUpgradeResult(upgradeInfo, upgradeType, upgradeResult);

                    // Uses the same cleanup rule as upgradeFirmware: only UNKNOWN_ERROR keeps the
                    // cache files, so a failed recovery can be found again by
                    // getNotWorkingDeviceList and retried.
                    if (UpgradeResult.UNKNOWN_ERROR == upgradeResult) {
                        CommonLog.e("Upgrade " + upgradeType + " failed.");
                    } else {
                        FileUtil.deleteFileIfExists(upgradeFilePath);
                        FileUtil.deleteFileIfExists(upgradeVersionFilePath);
                    }
                }

                onUpgradeCompleted(listener, upgradeInfo);
            }
        });
    }

    /**
     * Per-step worker for upgradeAll, distinguished from the public overload by parameter order.
     * It validates the zip on every call, then either installs the whole zip as an OTA for ANDROID
     * or extracts and flashes one entry for the other types.
     */
    private static UpgradeResult upgrade(Context context, String zipFilePath, UpgradeType upgradeType) {
        UsbManagerHolder.i().init(context);
        if (!FileUtil.isFileExist(zipFilePath)) {
            return UpgradeResult.FILE_NOT_FOUND;
        }

        if (!FileUtil.setReadableIfNecessary(zipFilePath)) {
            return UpgradeResult.FILE_CANNOT_BE_ACCESSED;
        }

        if (UpgradeType.ANDROID == upgradeType) {
            return upgradeAndroid(context, zipFilePath);
        } else {
            return upgradeFirmware(context, zipFilePath, upgradeType);
        }
    }

    /**
     * verifyPackage with a null certificate file checks the signature against the system's default
     * OTA keys. Any exception, including a bad signature, yields ILLEGAL_PACKAGE before anything
     * is copied.
     */
    private static UpgradeResult upgradeAndroid(Context context, String zipFilePath) {
        try {
            RecoverySystem.verifyPackage(new File(zipFilePath), null, null);
        } catch (Exception e) {
            CommonLog.e(e);
            return UpgradeResult.ILLEGAL_PACKAGE;
        }

        // Installation below uses the path returned by this copy, not the original zip path.
        String destinationFilePath = FileUtil.copyOtaFileToRecoveryPartition(zipFilePath);

        try {
            // Any exception here switches to OtaUtil.upgradeAndroidCompat with the copied file,
            // and its result is returned unchanged.
            RecoverySystem.installPackage(context, new File(destinationFilePath));
        } catch (Exception e) {
            CommonLog.e(e);

            // Fall back to the compatible install path.
            return OtaUtil.upgradeAndroidCompat(context, destinationFilePath);
        }

        return UpgradeResult.SUCCESS;
    }

    /**
     * Extracts the image entry and, if present, the version entry into per-type cache paths, then
     * flashes. For example, a zip without the MCU image entry returns FILE_NOT_FOUND for MCU
     * without touching the device.
     */
    private static UpgradeResult upgradeFirmware(Context context, String zipFilePath, UpgradeType upgradeType) {
        final String destinationFilePath = PathConfigs.getUpgradeFileCachePath(context, upgradeType);
        final String destinationVersionFilePath = PathConfigs.getUpgradeVersionFileCachePath(context, upgradeType);

        if (!FileUtil.unzip(zipFilePath, PathConfigs.getUpgradeFilePath(upgradeType), destinationFilePath)) {
            CommonLog.i(upgradeType + " upgrade file not found, path: " + PathConfigs.getUpgradeFilePath(upgradeType));
            return UpgradeResult.FILE_NOT_FOUND;
        }

        // The version entry is optional because its unzip result is ignored, so the flasher may
        // receive a version path that does not exist.
        FileUtil.unzip(zipFilePath, PathConfigs.getUpgradeVersionFilePath(upgradeType), destinationVersionFilePath);

        UpgradeResult upgradeResult;
        if (UpgradeType.HOME_TOUCH == upgradeType) {
            upgradeResult = HomeTouchUtils.upgrade(destinationFilePath, destinationVersionFilePath);
        } else {
            upgradeResult = new GeneralHidUpgrade(upgradeType).upgrade(destinationFilePath, destinationVersionFilePath);
        }

        // Only UNKNOWN_ERROR keeps both cache files; any other result, successful or not, removes
        // them.
        if (UpgradeResult.UNKNOWN_ERROR == upgradeResult) {
            CommonLog.e("Upgrade " + upgradeType + " failed.");
        } else {
            FileUtil.deleteFileIfExists(destinationFilePath);
            FileUtil.deleteFileIfExists(destinationVersionFilePath);
        }

        return upgradeResult;
    }

    /**
     * Writes the result into the UpgradeInfo field that matches the type. The default branch
     * leaves the info unchanged for any constant not listed.
     */
    private static void updateUpgradeResult(UpgradeInfo upgradeInfo, UpgradeType upgradeType, UpgradeResult result) {
        switch (upgradeType) {
            case EMR:
                upgradeInfo.emrUpgradeResult = result;
                break;
            case TOUCH:
                upgradeInfo.touchUpgradeResult = result;
                break;
            case MCU:
                upgradeInfo.mcuUpgradeResult = result;
                break;
            case ANDROID:
                upgradeInfo.androidUpgradeResult = result;
                break;
            case HOME_TOUCH:
                upgradeInfo.homeTouchUpgradeResult = result;
                break;
            default:
                break;
        }
    }

    /**
     * The three notify helpers make the listener optional: with null, every callback is skipped.
     * They are called only inside executor jobs, so callbacks arrive on the executor thread, not
     * the caller's.
     */
    private static void onUpgradeStart(OnUpgradeListener listener, UpgradeType upgradeType) {
        if (null != listener) {
            listener.onUpgradeStart(upgradeType);
        }
    }

    private static void onUpgradeEnd(OnUpgradeListener listener, UpgradeType upgradeType, UpgradeResult result) {
        if (null != listener) {
            listener.onUpgradeEnd(upgradeType, result);
        }
    }

    private static void onUpgradeCompleted(OnUpgradeListener listener, UpgradeInfo upgradeInfo) {
        if (null != listener) {
            listener.onUpgradeCompleted(upgradeInfo);
        }
    }
}
