/*
 * Builds firmware and version-file paths for each UpgradeType under two roots: the "system/etc/"
 * prefix for the shipped copies, and the app cache directory for cached copies. Both roots use the
 * same relative layout. The EMR and touch paths embed a screen size taken from the product model
 * property. The touch paths also embed supplier and product names from ProductUtils. All of these
 * are fixed once, when the class is loaded. Any type without a case in the switches gets an empty
 * string rather than a path.
 */
package com.obvenia.upgrade.config;

import android.content.Context;
import android.os.SystemProperties;

import com.obvenia.upgrade.model.UpgradeType;
import com.obvenia.upgrade.utils.ProductUtils;

import java.io.File;

public class PathConfigs {
    /**
     * Has no leading slash, so every path built on it is relative, not absolute.
     */
    private static final String SYSTEM_ETC = "system/etc/";
    private static final String ANDROID_OTA_FILE_PATH = "/data/update.zip";

    private static final String PRODUCT_MODEL = "ro.customer.product.model";
    /**
     * Static fields initialise in textual order, so this must stay declared above the EMR and
     * touch paths that concatenate it.
     */
    private static final String SCREEN_SIZE = getScreenSize();
    private static final String EMR_UPGRADE_FILE_PATH = "firmwares/emr/HDX/"
            + SCREEN_SIZE + "/EMR.hex";
    private static final String EMR_VERSION_FILE_PATH = "firmwares/emr/HDX/"
            + SCREEN_SIZE + "/VERSION_INFO.txt";
    /**
     * The supplier and product names are read once, during class initialisation, so later changes
     * to them are not seen by these paths.
     */
    private static final String TOUCH_UPGRADE_FILE_PATH = "firmwares/touch/"
            + ProductUtils.getTouchSupplierName() + File.separator
            + ProductUtils.getTouchProductName() + File.separator
            + SCREEN_SIZE + "/TOUCH.bin";
    private static final String TOUCH_VERSION_FILE_PATH = "firmwares/touch/"
            + ProductUtils.getTouchSupplierName() + File.separator
            + ProductUtils.getTouchProductName() + File.separator
            + SCREEN_SIZE + "/VERSION_INFO.txt";
    private static final String MCU_UPGRADE_FILE_PATH = "firmwares/mcu/MCU.bin";
    private static final String MCU_VERSION_FILE_PATH = "firmwares/mcu/VERSION_INFO.txt";
    private static final String HOME_TOUCH_UPGRADE_FILE_PATH = "firmwares/hometouch/home_touch.txt";
    private static final String HOME_TOUCH_VERSION_FILE_PATH = "firmwares/hometouch/VERSION_INFO.txt";

    private PathConfigs() {

    }

    /**
     * Example for EMR with screen size "55": "system/etc/firmwares/emr/HDX/55/EMR.hex". A null
     * type throws from the switch, as switching on a null enum does in Java.
     */
    public static String getUpgradeFilePath(final UpgradeType upgradeType) {
        String filePath = "";
        switch (upgradeType) {
            case EMR:
                filePath = SYSTEM_ETC + EMR_UPGRADE_FILE_PATH;
                break;
            case TOUCH:
                filePath = SYSTEM_ETC + TOUCH_UPGRADE_FILE_PATH;
                break;
            case MCU:
                filePath = SYSTEM_ETC + MCU_UPGRADE_FILE_PATH;
                break;
            case HOME_TOUCH:
                filePath = SYSTEM_ETC + HOME_TOUCH_UPGRADE_FILE_PATH;
                break;
            default:
                break;
        }
        return filePath;
    }

    /**
     * Mirrors getUpgradeFilePath case for case, but points at each type's VERSION_INFO.txt in the
     * same folder as the firmware file.
     */
    public static String getUpgradeVersionFilePath(final UpgradeType upgradeType) {
        String filePath = "";
        switch (upgradeType) {
            case EMR:
                filePath = SYSTEM_ETC + EMR_VERSION_FILE_PATH;
                break;
            case TOUCH:
                filePath = SYSTEM_ETC + TOUCH_VERSION_FILE_PATH;
                break;
            case MCU:
                filePath = SYSTEM_ETC + MCU_VERSION_FILE_PATH;
                break;
            case HOME_TOUCH:
                filePath = SYSTEM_ETC + HOME_TOUCH_VERSION_FILE_PATH;
                break;
            default:
                break;
        }
        return filePath;
    }

    /**
     * Resolves the app cache directory on each call and joins the same relative layout to it.
     * Example for MCU: "<cache dir>/firmwares/mcu/MCU.bin".
     */
    public static String getUpgradeFileCachePath(Context context, final UpgradeType upgradeType) {
        String cachePath = context.getCacheDir().getAbsolutePath();

        String filePath = "";
        switch (upgradeType) {
            case EMR:
                filePath = cachePath + File.separator + EMR_UPGRADE_FILE_PATH;
                break;
            case TOUCH:
                filePath = cachePath + File.separator + TOUCH_UPGRADE_FILE_PATH;
                break;
            case MCU:
                filePath = cachePath + File.separator + MCU_UPGRADE_FILE_PATH;
                break;
            case HOME_TOUCH:
                filePath = cachePath + File.separator + HOME_TOUCH_UPGRADE_FILE_PATH;
                break;
            default:
                break;
        }
        return filePath;
    }

    public static String getUpgradeVersionFileCachePath(Context context,
                                                        final UpgradeType upgradeType) {
        // Same cache root as getUpgradeFileCachePath, joined to the version-file layout instead of
        // the firmware-file layout.
        String cachePath = context.getCacheDir().getAbsolutePath();

        String filePath = "";
        switch (upgradeType) {
            case EMR:
                filePath = cachePath + File.separator + EMR_VERSION_FILE_PATH;
                break;
            case TOUCH:
                filePath = cachePath + File.separator + TOUCH_VERSION_FILE_PATH;
                break;
            case MCU:
                filePath = cachePath + File.separator + MCU_VERSION_FILE_PATH;
                break;
            case HOME_TOUCH:
                filePath = cachePath + File.separator + HOME_TOUCH_VERSION_FILE_PATH;
                break;
            default:
                break;
        }
        return filePath;
    }

    /**
     * Unlike the other paths, this is absolute and does not depend on the type or on the screen
     * size.
     */
    public static String getAndroidOtaFilePath() {
        return ANDROID_OTA_FILE_PATH;
    }

    /**
     * Takes the characters at index 1 and 2 of the model, so "X55ABC" gives "55". A null or
     * shorter model gives "", which turns the folder in the EMR and touch paths into
     * ".../HDX//EMR.hex".
     */
    private static String getScreenSize() {
        String model = SystemProperties.get(PRODUCT_MODEL);
        if (model == null || model.length() < 3) {
            return "";
        }
        return model.substring(1, 3);
    }
}
