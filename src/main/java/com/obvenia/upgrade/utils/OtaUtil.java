/*
 * Starts an Android OTA install by writing a recovery command file and rebooting into recovery.
 * upgradeAndroidCompat first writes /cache/recovery/command, holding "--update_package=" followed
 * by the given path, and then reboots. If the write fails it returns UNKNOWN_ERROR without
 * rebooting. A successful PowerManager.reboot does not return, so SUCCESS comes back only if the
 * call returns.
 */
package com.obvenia.upgrade.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.view.Display;
import android.view.WindowManager;

import com.obvenia.upgrade.model.UpgradeResult;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class OtaUtil {

    private static final String REBOOT_RECOVERY_UPDATE = "recovery-update";
    private static final String CACHE_DIR = "/cache";
    private static final String RECOVERY_DIR = CACHE_DIR + "/recovery";
    private static final String RECOVERY_UPGRADE_COMMAND_HEAD = "--update_package=";

    private static final String RECOVERY_COMMAND_FILE = "command";

    private OtaUtil() {
    }

    /**
     * The name is written verbatim: "/data/ota.zip" gives the command
     * "--update_package=/data/ota.zip".
     */
    public static UpgradeResult upgradeAndroidCompat(Context context, String extractedOtaFileName) {
        if (setOtaPathToCommand(extractedOtaFileName)) {
            return rebootRecovery(context) ? UpgradeResult.SUCCESS : UpgradeResult.UNKNOWN_ERROR;
        } else {
            return UpgradeResult.UNKNOWN_ERROR;
        }
    }

    private static boolean setOtaPathToCommand(String extractedOtaFileName) {
        boolean result = false;
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        try {
            File dir = new File(RECOVERY_DIR);
            if (!dir.exists()) {
                boolean created = dir.mkdirs();
                CommonLog.i("[OtaUtil] create recovery folder result: " + created);
            }
            File file = new File(dir, RECOVERY_COMMAND_FILE);
            // Any old command file is replaced. Failures of mkdirs or createNewFile are only
            // logged; a missing directory then makes FileOutputStream throw, and the method
            // returns false.
            if (file.exists()) {
                boolean deleted = file.delete();
                CommonLog.i("[OtaUtil] delete existed command file result: " + deleted);
            }
            CommonLog.i("[OtaUtil] create command file result: " + file.createNewFile());
            fos = new FileOutputStream(file);
            bos = new BufferedOutputStream(fos);
            String command = RECOVERY_UPGRADE_COMMAND_HEAD + extractedOtaFileName;
            // Uses the platform default charset and adds no trailing newline.
            bos.write(command.getBytes());
            result = true;
        } catch (IOException ex) {
            CommonLog.e(ex);
        } finally {
            // bos must be closed before fos so its buffered bytes are flushed while fos is still
            // open. result is already true, so a flush failure here is only logged.
            FileUtil.closeQuietly(bos);
            FileUtil.closeQuietly(fos);
        }
        // sync runs whether or not the write succeeded, and the method does not wait for it.
        CommonUtils.executeCommand("sync");
        if (result) {
            CommonLog.i("[OtaUtil] write command succeeded.");
        }
        return result;
    }

    /**
     * Always returns true. PowerManager.reboot needs the REBOOT permission.
     */
    private static boolean rebootRecovery(Context context) {
        CommonLog.i("[OtaUtil] reboot to enter recovery.");
        final PowerManager pm
                = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        String reason = REBOOT_RECOVERY_UPDATE;

        // On leanback TV devices whose screen is off, the reason becomes
        // "recovery-update,quiescent", which asks for a quiescent reboot.
        final boolean isTV = context.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_LEANBACK);
        if (isTV) {
            WindowManager windowManager = (WindowManager) context.getSystemService(
                    Context.WINDOW_SERVICE);
            final Display defaultDisplay = windowManager.getDefaultDisplay();
            final boolean screenOn = defaultDisplay.getState() == Display.STATE_ON;
            if (!screenOn) {
                reason += ",quiescent";
            }
        }

        pm.reboot(reason);
        return true;
    }
}
