package com.obvenia.stubs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Process;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.w3c.dom.Element;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.function.Consumer;

import javax.xml.parsers.DocumentBuilderFactory;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands for the system and the user's fingers under Robolectric: installs the app, launches its
 * launcher activity, taps buttons and delivers BOOT_COMPLETED, and reports what the app shows
 * (each hint, each FIRMWARE_UPDATED broadcast, the boot dialog) as lines to its output.
 */
public class AppDriver {
    private static final long TIMEOUT_MILLIS = 10 * 60 * 1000L;

    private final Context mApp;
    private final Consumer<String> mOut;
    private final ShadowLooper mMainLooper = shadowOf(Looper.getMainLooper());
    private Activity mActivity;

    public AppDriver(Context app, Consumer<String> out) {
        mApp = app;
        mOut = out;
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mOut.accept("broadcast " + intent.getAction() + " firmware_name="
                        + intent.getStringExtra("firmware_name"));
            }
        }, new IntentFilter("com.obvenia.action.FIRMWARE_UPDATED"), Context.RECEIVER_EXPORTED);
    }

    /**
     * Installs the app with the system uid when its manifest asks for the system's shared uid, as a
     * system image would, or as an ordinary app.
     */
    public void install(boolean ordinaryApp) throws Exception {
        Properties config = new Properties();
        try (InputStream in = getClass().getClassLoader()
                .getResourceAsStream("com/android/tools/test_config.properties")) {
            config.load(in);
        }
        Element manifest = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(config.getProperty("android_merged_manifest")))
                .getDocumentElement();
        PackageInfo info = shadowOf(mApp.getPackageManager())
                .getInternalMutablePackageInfo(mApp.getPackageName());
        if (!ordinaryApp
                && "android.uid.system".equals(manifest.getAttribute("android:sharedUserId"))) {
            info.applicationInfo.uid = Process.SYSTEM_UID;
        }
        mOut.accept("installed " + mApp.getPackageName() + " with uid " + info.applicationInfo.uid
                + (info.applicationInfo.uid == Process.SYSTEM_UID ? " (system app)" : " (ordinary app)"));
    }

    /** Launches the launcher activity and reports its hint, then every change of it. */
    public Activity launch() throws Exception {
        Intent intent = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        Class<? extends Activity> activityClass = Class.forName(
                intent.getComponent().getClassName()).asSubclass(Activity.class);
        mActivity = Robolectric.buildActivity(activityClass, intent).setup().get();
        mMainLooper.idle();
        mOut.accept("screen: " + activityClass.getSimpleName());
        TextView hint = (TextView) view("hint_tv");
        mOut.accept("hint: " + hint.getText());
        hint.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mOut.accept("hint: " + s);
            }
        });
        return mActivity;
    }

    public View view(String idName) {
        View view = mActivity.findViewById(mActivity.getResources()
                .getIdentifier(idName, "id", mActivity.getPackageName()));
        if (view == null) {
            throw new IllegalArgumentException("no view " + idName);
        }
        return view;
    }

    /** Taps a button as a user would, then waits until its work has ended. */
    public void tap(String buttonId) throws InterruptedException {
        View button = view(buttonId);
        if (!button.isEnabled()) {
            mOut.accept(buttonId + " is disabled: it cannot be tapped");
            return;
        }
        mOut.accept("tap " + buttonId);
        button.performClick();
        // Work off the main thread disables the buttons first and enables them when it ends;
        // a tap whose work is done at once leaves them enabled. Tasks run one at a time so that
        // both states are seen.
        boolean disabledSeen = false;
        long start = System.currentTimeMillis();
        long quietSince = start;
        while (System.currentTimeMillis() - start < TIMEOUT_MILLIS) {
            if (!mMainLooper.isIdle()) {
                mMainLooper.runOneTask();
                disabledSeen |= !button.isEnabled();
                quietSince = System.currentTimeMillis();
            } else if (disabledSeen ? button.isEnabled()
                    : System.currentTimeMillis() - quietSince > 500) {
                return;
            } else {
                Thread.sleep(20);
                ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            }
        }
        throw new IllegalStateException(buttonId + " did not finish");
    }

    /**
     * Delivers BOOT_COMPLETED to the receivers that the manifest registers for it, then reports
     * the dialog's title and each message until it closes, or that none opened within 5 s.
     */
    public void boot() throws Exception {
        Intent intent = new Intent(Intent.ACTION_BOOT_COMPLETED);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        List<ResolveInfo> receivers = mApp.getPackageManager().queryBroadcastReceivers(intent,
                PackageManager.GET_META_DATA);
        for (ResolveInfo receiver : receivers) {
            mOut.accept("boot: " + intent.getAction() + " to " + receiver.activityInfo.name);
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance())
                    .onReceive(mApp, intent);
        }
        AlertDialog dialog = null;
        CharSequence message = null;
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < TIMEOUT_MILLIS) {
            runFor(50);
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog == null && latest != before && latest != null && latest.isShowing()) {
                dialog = latest;
                mOut.accept("dialog: " + shadowOf(dialog).getTitle());
            }
            if (dialog == null) {
                if (System.currentTimeMillis() - start > 5000) {
                    mOut.accept("boot: no dialog opened");
                    return;
                }
                continue;
            }
            if (!Objects.equals(message, shadowOf(dialog).getMessage())) {
                message = shadowOf(dialog).getMessage();
                mOut.accept("dialog message: " + message);
            }
            if (!dialog.isShowing()) {
                mOut.accept("dialog closed");
                return;
            }
        }
        throw new IllegalStateException("the boot dialog did not close");
    }

    /** Lets the main looper run, its clock kept with real time, for about this long. */
    public void runFor(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 10) {
            Thread.sleep(10);
            mMainLooper.idleFor(Duration.ofMillis(10));
        }
    }
}
