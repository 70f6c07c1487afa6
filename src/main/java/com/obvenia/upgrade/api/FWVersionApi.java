/*
 * Reports firmware version strings and never returns null, so a missing value becomes an empty
 * string. Three values come from Android system properties. The home-touch value comes from
 * running cat on a sysfs file through ShellCommandUtils. The getters share no state and can be
 * called in any order.
 */
package com.obvenia.upgrade.api;

import android.os.SystemProperties;

import com.obvenia.upgrade.utils.ShellCommandUtils;

public class FWVersionApi {
    private static final String SYSTEM_PROPERTY_EMR_VERSION = "persist.sys.emr.version";
    private static final String SYSTEM_PROPERTY_TOUCH_VERSION = "persist.sys.touch.version";
    private static final String SYSTEM_PROPERTY_MCU_VERSION = "persist.sys.mcu.version";

    private FWVersionApi() {

    }

    public static String getEmrVersion() {
        String version = SystemProperties.get(SYSTEM_PROPERTY_EMR_VERSION);
        if (null == version) {
            version = "";
        }
        return version;
    }

    public static String getTouchVersion() {
        String version = SystemProperties.get(SYSTEM_PROPERTY_TOUCH_VERSION);
        if (null == version) {
            version = "";
        }
        return version;
    }

    public static String getMcuVersion() {
        String version = SystemProperties.get(SYSTEM_PROPERTY_MCU_VERSION);
        if (null == version) {
            version = "";
        } else {
            // Only the MCU value is trimmed and upper-cased, so a stored " 0x1a " comes back as
            // "0X1A".
            version = version.trim().toUpperCase();
        }
        return version;
    }

    public static String getHomeTouchVersion() {
        // successMsg holds the command's output. Trimming below drops surrounding whitespace, such
        // as the line break at the end of the file's contents.
        String version = ShellCommandUtils.executeCommand("cat /sys/devices/platform/hometouch.0/version").successMsg;
        if (null == version) {
            version = "";
        } else {
            version = version.trim();
        }
        return version;
    }
}
