package com.obvenia.upgrade.utils;

import java.io.IOException;

public class CommonUtils {

    private CommonUtils() {
    }

    /**
     * An interrupt ends the sleep early and is only logged. The thread's interrupt flag is left
     * cleared.
     */
    public static void safeSleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // print exception but donot take any action.
            CommonLog.e(e);
        }
    }

    /**
     * Returns true once the process starts. It neither waits for the process nor checks its exit
     * code. A command that cannot start, an empty one included, is logged and gives false.
     */
    public static boolean executeCommand(String command) {
        boolean result = true;
        try {
            Runtime.getRuntime().exec(command);
        } catch (IOException | IllegalArgumentException e) {
            result = false;
            CommonLog.e(e);
        }
        return result;
    }
}
