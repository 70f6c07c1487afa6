package com.obvenia.stubs;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import java.io.File;
import java.io.IOException;

/**
 * The start: stands for the system's launcher and the user's fingers. It runs LauncherSession in
 * Robolectric, which plays the Android host. Run it from the project root through stubs/start,
 * which puts stubs/bin first on PATH: it refuses to start otherwise, so that the code's `reboot`
 * and `sample_hometouch` can only reach the stand-ins.
 *
 * Usage: stubs/start [--ordinary-app] [--prop KEY=VALUE]... [--devices emr,hx,fct,mcu[:fail]]
 * [--image-size BYTES] [BUTTON_ID | boot]...
 */
public class Launcher {
    public static void main(String[] args) throws IOException {
        String path = System.getenv("PATH");
        String first = path == null ? "" : path.split(File.pathSeparator)[0];
        if (!new File(first).getCanonicalPath().equals(new File("stubs/bin").getCanonicalPath())) {
            System.err.println("Launcher: stubs/bin must come first on PATH; use stubs/start from"
                    + " the project root.");
            System.exit(2);
        }
        System.setProperty(LauncherSession.ARGS_PROPERTY, String.join("\n", args));
        Result result = JUnitCore.runClasses(LauncherSession.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
