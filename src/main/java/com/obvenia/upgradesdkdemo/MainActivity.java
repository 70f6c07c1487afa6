/*
 * Provides a demo screen whose buttons run firmware upgrades or read firmware versions through the
 * SDK. onClick picks the action by view id: a full upgrade from one package, a single-component
 * upgrade on a worker thread, or a version read shown as a hint. Each upgrade disables every
 * button when it starts and enables them again when it ends, so this screen starts only one
 * upgrade at a time. showHint and setButtonState post to the UI thread, so worker threads and SDK
 * callbacks can call them. On each resume the app checks that it is installed as a system app and
 * locks the buttons if it is not.
 */
package com.obvenia.upgradesdkdemo;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.obvenia.upgrade.api.FWVersionApi;
import com.obvenia.upgrade.api.UpgradeApi;
import com.obvenia.upgrade.callback.OnUpgradeListener;
import com.obvenia.upgrade.model.UpgradeInfo;
import com.obvenia.upgrade.model.UpgradeResult;
import com.obvenia.upgrade.model.UpgradeType;

public class MainActivity extends Activity {

    private static final String TAG = "UpgradeSDKDemo";

    // 根据实际情况修改这些路径
    private static final String UPGRADE_FILE_PATH = "/sdcard/update.zip";
    private static final String EMR_UPGRADE_FILE_PATH = "/sdcard/emr.hex";
    private static final String TOUCH_UPGRADE_FILE_PATH = "/sdcard/touch.bin";
    private static final String MCU_UPGRADE_FILE_PATH = "/sdcard/mcu.bin";
    private static final String HOME_TOUCH_UPGRADE_FILE_PATH = "/sdcard/home_touch.txt";

    /**
     * The application context, not the activity, is what gets passed to the SDK calls.
     */
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mContext = getApplicationContext();
        // This first hint names only the full-package path; the single-component upgrades read the
        // other path constants.
        showHint("Put the upgrade file on /sdcard/update.zip");
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // This runs on every resume, not only at creation. A non-system install therefore has its
        // buttons disabled again after an upgrade enabled them.
        checkPermissions();
    }

    public void onClick(View v) {
        // Ids with no case here are ignored. The version cases call FWVersionApi directly on the
        // UI thread and leave the button state alone.
        switch (v.getId()) {

            // Upgrade
            case R.id.upgrade_all:
                upgradeAll();
                break;
            case R.id.upgrade_emr:
                upgrade(UpgradeType.EMR);
                break;
            case R.id.upgrade_touch:
                upgrade(UpgradeType.TOUCH);
                break;
            case R.id.upgrade_mcu:
                upgrade(UpgradeType.MCU);
                break;
            case R.id.upgrade_home_touch:
                upgrade(UpgradeType.HOME_TOUCH);
                break;
            case R.id.upgrade_android:
                upgrade(UpgradeType.ANDROID);
                break;

            // Version
            case R.id.get_emr_version:
                showHint("EMR Version is: " + FWVersionApi.getEmrVersion());
                break;
            case R.id.get_touch_version:
                showHint("TOUCH Version is: " + FWVersionApi.getTouchVersion());
                break;
            case R.id.get_mcu_version:
                showHint("MCU Version is: " + FWVersionApi.getMcuVersion());
                break;
            case R.id.get_home_touch_version:
                showHint("HOME_TOUCH Version is: " + FWVersionApi.getHomeTouchVersion());
                break;
        }
    }

    /**
     * upgrade all
     */
    private void upgradeAll() {
        // The buttons come back only in onUpgradeCompleted. If that callback never arrives, they
        // stay disabled.
        setButtonState(false);
        showHint("Upgrading...");
        // This reads the same file as the ANDROID single upgrade. The listener reports a start and
        // an end for each type, then one completion with the overall info.
        UpgradeApi.upgradeAll(mContext, UPGRADE_FILE_PATH, new OnUpgradeListener() {
            @Override
            public void onUpgradeStart(UpgradeType upgradeType) {
                showHint("Upgrading " + upgradeType + "...");
            }

            @Override
            public void onUpgradeEnd(UpgradeType upgradeType, UpgradeResult upgradeResult) {
                showHint("onUpgradeEnd: " + upgradeType + ", upgrade result: " + upgradeResult);
            }

            @Override
            public void onUpgradeCompleted(UpgradeInfo upgradeInfo) {
                showHint("onUpgradeCompleted - " + upgradeInfo);
                setButtonState(true);
            }
        });
    }

    /**
     * upgrade a device
     */
    private void upgrade(final UpgradeType upgradeType) {
        // 升级接口是同步阻塞的，所以建议另起线程调用
        new Thread() {
            @Override
            public void run() {
                setButtonState(false);
                showHint("Upgrading " + upgradeType + "...");
                // This call blocks the worker thread until the result is known. The file path is
                // chosen per type by getUpgradeFilePath.
                UpgradeResult upgradeResult = UpgradeApi.upgrade(mContext, upgradeType, getUpgradeFilePath(upgradeType));

                // Only a missing file gets the longer hint naming the expected path. For MCU, for
                // example, it says to put the file on "/sdcard/mcu.bin".
                if (upgradeResult == UpgradeResult.FILE_NOT_FOUND) {
                    showHint(upgradeType + " upgrade result: " + upgradeResult
                            + ", please put the " + upgradeType + " upgrade file on " + getUpgradeFilePath(upgradeType));
                } else {
                    showHint(upgradeType + " upgrade result: " + upgradeResult);
                }
                // Runs after either hint branch, so the buttons are enabled again whatever the
                // result.
                setButtonState(true);
            }
        }.start();
    }

    /**
     * Get the upgrade file path
     */
    private String getUpgradeFilePath(UpgradeType upgradeType) {
        String filePath = "";
        // Maps each upgrade type to one path constant; ANDROID shares the full-package path with
        // upgradeAll.
        switch (upgradeType) {
            case EMR:
                filePath = EMR_UPGRADE_FILE_PATH;
                break;
            case TOUCH:
                filePath = TOUCH_UPGRADE_FILE_PATH;
                break;
            case MCU:
                filePath = MCU_UPGRADE_FILE_PATH;
                break;
            case HOME_TOUCH:
                filePath = HOME_TOUCH_UPGRADE_FILE_PATH;
                break;
            case ANDROID:
                filePath = UPGRADE_FILE_PATH;
                break;
        }
        return filePath;
    }

    private void showHint(final String hint) {
        // Logs on the calling thread, then posts the text change. Each later hint replaces the
        // earlier one, so only the latest stays visible.
        Log.i(TAG, hint);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView hintTv = findViewById(R.id.hint_tv);
                hintTv.setText(hint);
            }
        });
    }

    private void setButtonState(final boolean isEnable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // All ten buttons switch together, including the four version reads, so no version
                // read can start while an upgrade is running.
                findViewById(R.id.upgrade_all).setEnabled(isEnable);
                findViewById(R.id.upgrade_emr).setEnabled(isEnable);
                findViewById(R.id.upgrade_touch).setEnabled(isEnable);
                findViewById(R.id.upgrade_mcu).setEnabled(isEnable);
                findViewById(R.id.upgrade_home_touch).setEnabled(isEnable);
                findViewById(R.id.upgrade_android).setEnabled(isEnable);
                findViewById(R.id.get_emr_version).setEnabled(isEnable);
                findViewById(R.id.get_touch_version).setEnabled(isEnable);
                findViewById(R.id.get_mcu_version).setEnabled(isEnable);
                findViewById(R.id.get_home_touch_version).setEnabled(isEnable);
            }
        });
    }

    /**
     * 检查权限
     */
    private void checkPermissions() {
        // For a non-system install, this disables every button and replaces the hint with this
        // instruction.
        if (!isSystemApplication(getApplicationContext(), getPackageName())) {
            setButtonState(false);
            showHint("Please declare the app as a system app.");
        }
    }

    /**
     * 判断APP是否为系统应用
     */
    private static boolean isSystemApplication(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_CONFIGURATIONS);
            // Apps installed normally get uids from Process.FIRST_APPLICATION_UID (10000) upward.
            // A lower uid marks a system-level package here.
            if (packageInfo.applicationInfo.uid < Process.FIRST_APPLICATION_UID) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A package that is not found is logged and reported as not a system app.
            Log.e(TAG, "", e);
        }
        return false;
    }
}
