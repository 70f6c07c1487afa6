/*
 * Updates the home-touch firmware in three stages. First it checks that the OTA file exists, is
 * readable and is non-empty. Next it can skip the update when the installed version already
 * matches. Finally it runs an external shell command on the file up to three times. Each failed
 * check returns its own UpgradeResult, and a failed command run gives UNKNOWN_ERROR.
 */
package com.obvenia.upgrade.device.hometouch;

import com.obvenia.upgrade.api.FWVersionApi;
import com.obvenia.upgrade.model.UpgradeResult;
import com.obvenia.upgrade.model.UpgradeType;
import com.obvenia.upgrade.utils.CommonLog;
import com.obvenia.upgrade.utils.FileUtil;
import com.obvenia.upgrade.utils.ShellCommandUtils;
import com.obvenia.upgrade.utils.VersionUtils;

import java.io.File;

public class HomeTouchUtils {

    private HomeTouchUtils() {
    }

    public static UpgradeResult upgrade(String otaFile, String versionFile) {
        // check upgrade file exists or not
        boolean exists = FileUtil.isFileExist(otaFile);
        if (!exists) {
            return UpgradeResult.FILE_NOT_FOUND;
        }

        // check upgrade file can be accessed or not
        boolean readable = FileUtil.setReadableIfNecessary(otaFile);
        if (!readable) {
            return UpgradeResult.FILE_CANNOT_BE_ACCESSED;
        }

        // check upgrade file length
        File target = new File(otaFile);
        long length = target.length();
        if (length == 0L) {
            CommonLog.i("[HomeTouchUtils] upgrade file length is 0 when upgrade home touch.");
            return UpgradeResult.UNKNOWN_ERROR;
        }

        // check version
        if (versionFile != null) {
            String currentVersion = FWVersionApi.getHomeTouchVersion();
            String targetVersion = VersionUtils.readVersion(versionFile, UpgradeType.HOME_TOUCH);
            CommonLog.i("[HomeTouchUtils] current version is " + currentVersion + ", target version is " + targetVersion);
            if (currentVersion.equalsIgnoreCase(targetVersion)) {
                return UpgradeResult.SAME_VERSION;
            }
        }

        // upgrade
        boolean result = false;
        // Stops at the first attempt whose command exits with 0. If all three attempts fail, the
        // result is UNKNOWN_ERROR.
        for (int i = 0; i < 3; i++) {
            CommonLog.i("[HomeTouchUtils] upgrade home touch - " + i);
            result = upgradeHomeTouch(otaFile);
            if (result) {
                break;
            }
        }
        return result ? UpgradeResult.SUCCESS : UpgradeResult.UNKNOWN_ERROR;
    }

    private static boolean upgradeHomeTouch(String otaFile) {
        ShellCommandUtils.CommandResult result = ShellCommandUtils.executeCommand("sample_hometouch -u " + quoteShellArgument(otaFile));
        return result.result == 0;
    }

    /**
     * Wraps the path in single quotes and replaces each embedded quote with '\'' so the shell sees
     * one literal argument. For example, a'b becomes 'a'\''b'.
     */
    private static String quoteShellArgument(String argument) {
        return "'" + argument.replace("'", "'\\''") + "'";
    }
}
