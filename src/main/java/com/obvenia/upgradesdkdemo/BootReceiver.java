/*
 * When the broadcast arrives, this receiver asks UpgradeApi for the devices it reports as not
 * working and starts a recovery for them. It does nothing if that list is empty. Otherwise it
 * builds a dialog and lets the OnUpgradeListener callbacks show it, update its message and close
 * it. Every dialog call is posted to a main-looper Handler, so the callbacks may run on any
 * thread. The close is delayed so the last message stays on screen for a moment.
 */
package com.obvenia.upgradesdkdemo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;

import com.obvenia.upgrade.api.UpgradeApi;
import com.obvenia.upgrade.callback.OnUpgradeListener;
import com.obvenia.upgrade.model.UpgradeInfo;
import com.obvenia.upgrade.model.UpgradeResult;
import com.obvenia.upgrade.model.UpgradeType;

import java.util.List;

public class BootReceiver extends BroadcastReceiver {

    private static final String TAG = "UpgradeSDKDemo";

    /**
     * Bound to the main looper so every dialog show, message change and dismiss runs on the UI
     * thread, in the order it was posted.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onReceive(final Context context, Intent intent) {
        List<UpgradeType> notWorkingDeviceList = UpgradeApi.getNotWorkingDeviceList(context);
        // The size is logged even when it is zero; an empty list ends onReceive with no dialog and
        // no recovery call.
        Log.i(TAG, "notWorkingDeviceList.size() = " + notWorkingDeviceList.size());
        if (!notWorkingDeviceList.isEmpty()) {
            final AlertDialog dialog = new AlertDialog.Builder(context).create();
            // The receiver's context is not an activity, so the dialog gets a system-alert window
            // type to be shown at all.
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            // The user cannot close it; only the delayed dismiss after onUpgradeCompleted removes
            // it.
            dialog.setCancelable(false);
            dialog.setTitle("Recover Not Working Device");

            UpgradeApi.recoverDevice(context, notWorkingDeviceList, new OnUpgradeListener() {
                @Override
                public void onUpgradeStart(UpgradeType upgradeType) {
                    Log.i(TAG, "Upgrading " + upgradeType + "...");
                    setDialogMsg(dialog, "Upgrading " + upgradeType + "...");
                    // The dialog first appears on the first device's start; later start callbacks
                    // only change the message, since showDialog skips a dialog that is already
                    // showing.
                    showDialog(dialog);
                }

                @Override
                public void onUpgradeEnd(UpgradeType upgradeType, UpgradeResult upgradeResult) {
                    Log.i(TAG, "onUpgradeEnd: " + upgradeType + ", upgrade result: " + upgradeResult);
                    setDialogMsg(dialog, "onUpgradeEnd: " + upgradeType + ", upgrade result: " + upgradeResult);
                }

                @Override
                public void onUpgradeCompleted(UpgradeInfo upgradeInfo) {
                    dismissDialog(dialog);
                }
            });
        }
    }

    private void showDialog(final Dialog dialog) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!dialog.isShowing()) {
                    dialog.show();
                }
            }
        });
    }

    private void dismissDialog(final Dialog dialog) {
        // Posted behind any pending message update, then held 1500 ms, so the final onUpgradeEnd
        // text stays readable for about 1.5 seconds.
        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }, 1500);
    }

    private void setDialogMsg(final AlertDialog dialog, final String msg) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                dialog.setMessage(msg);
            }
        });
    }

}
