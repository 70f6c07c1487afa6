/*
 * Loads the stmcuspi_jni library on class load and exposes its native send call.
 */
package com.obvenia.firmware;

public class StmcuDevice {
    static {
        System.loadLibrary("stmcuspi_jni");
    }

    private StmcuDevice() {

    }

    public static native int native_send(byte cmd, byte item, byte len, byte[] data);
}
