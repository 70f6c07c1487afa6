package com.obvenia.stubs;

import android.content.Context;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher's session inside Robolectric (see Launcher): sets the system properties, attaches
 * the device stand-ins, installs and launches the app and runs the actions through AppDriver, then
 * prints the reboots asked for and what each stand-in holds (its image goes to
 * target/standins/NAME.bin).
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherSession {
    static final String ARGS_PROPERTY = "launcher.args";
    private static final String REBOOT_LOG = "target/reboot.log";

    @Test
    public void run() throws Exception {
        boolean ordinaryApp = false;
        String devices = "emr,hx,mcu";
        int imageSize = 4096;
        List<String> actions = new ArrayList<>();
        List<String> args = new ArrayList<>(Arrays.asList(
                System.getProperty(ARGS_PROPERTY, "").split("\n")));
        args.removeAll(Collections.singleton(""));
        for (int i = 0; i < args.size(); i++) {
            String arg = args.get(i);
            if (arg.equals("--ordinary-app")) {
                ordinaryApp = true;
            } else if (arg.equals("--prop") && i + 1 < args.size()) {
                String[] property = args.get(++i).split("=", 2);
                ShadowSystemProperties.override(property[0], property.length > 1 ? property[1] : "");
            } else if (arg.equals("--devices") && i + 1 < args.size()) {
                devices = args.get(++i);
            } else if (arg.equals("--image-size") && i + 1 < args.size()) {
                imageSize = Integer.parseInt(args.get(++i));
            } else if (arg.startsWith("--")) {
                throw new IllegalArgumentException("unknown or incomplete option " + arg);
            } else {
                actions.add(arg);
            }
        }

        Context app = RuntimeEnvironment.getApplication();
        List<UsbStandIn> standIns = attach(devices, imageSize);
        int rebootLogLines = rebootLog().size();
        AppDriver driver = new AppDriver(app, System.out::println);
        driver.install(ordinaryApp);
        driver.launch();
        for (String action : actions) {
            if (action.equals("boot")) {
                driver.boot();
            } else {
                driver.tap(action);
            }
        }
        // Work can outlast the screen: Upgrade All asks for its reboot 1 s after its summary.
        driver.runFor(2000);

        for (String reason : shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .getRebootReasons()) {
            System.out.println("PowerManager reboot: " + reason);
        }
        List<String> log = rebootLog();
        for (String line : log.subList(Math.min(rebootLogLines, log.size()), log.size())) {
            System.out.println(REBOOT_LOG + ": " + line);
        }
        File images = new File("target/standins");
        images.mkdirs();
        for (UsbStandIn standIn : standIns) {
            File image = new File(images, standIn.getName() + ".bin");
            Files.write(image.toPath(), standIn.getImage());
            System.out.println(standIn.getName() + ": " + (standIn.isInBootLoader()
                    ? "in its bootloader" : "normal mode") + ", holds "
                    + standIn.getImage().length + " bytes (" + image + "), "
                    + standIn.getOpenConnections() + " connections left open");
        }
    }

    /** Attaches the stand-ins named in the list (emr, hx, fct, mcu; ":fail" after hx, fct, mcu). */
    static List<UsbStandIn> attach(String devices, int imageSize) {
        List<UsbStandIn> standIns = new ArrayList<>();
        for (String device : devices.split(",")) {
            String[] parts = device.trim().split(":");
            UsbStandIn standIn;
            switch (parts[0]) {
                case "emr":
                    standIn = new EmrStandIn();
                    break;
                case "hx":
                    standIn = new HxTouchStandIn(imageSize);
                    break;
                case "fct":
                    standIn = new FctTouchStandIn();
                    break;
                case "mcu":
                    standIn = new McuStandIn(imageSize);
                    break;
                case "":
                case "none":
                    continue;
                default:
                    throw new IllegalArgumentException("unknown device " + device);
            }
            if (parts.length > 1 && (!parts[1].equals("fail") || standIn instanceof EmrStandIn)) {
                throw new IllegalArgumentException("unknown device " + device);
            } else if (parts.length > 1) {
                standIn.failingFirstFlash();
            }
            standIns.add(standIn.attach());
            System.out.println("attached " + device);
        }
        return standIns;
    }

    private static List<String> rebootLog() throws IOException {
        File log = new File(REBOOT_LOG);
        return log.exists() ? Files.readAllLines(log.toPath()) : new ArrayList<String>();
    }
}
