package com.obvenia.upgrade.config;

import android.util.Range;

@SuppressWarnings("all")
public class VidPidConfigs {
    /**
     * Pid and Vid for each target device.
     * When the device run well, will enter into the HID mode.
     */
    public static final Range<Integer> EMR_HDX_PID = new Range<>(0x798C, 0x798C);
    public static final int EMR_HDX_VID = 0x0ED1;

    /**
     * Range bounds are inclusive, so this matches PIDs 1 to 0x01FF. Single-PID entries use equal
     * bounds.
     */
    public static final Range<Integer> TOUCH_PID_HX = new Range<>(1, 0x01FF);
    public static final int TOUCH_VID_HX = 0x1FF7;

    public static final Range<Integer> TOUCH_FCT_PID = new Range<>(0xB100, 0xB100);
    public static final int TOUCH_FCT_VID = 0x28E1;

    public static final Range<Integer> MCU_PID = new Range<>(0x5001, 0x5001);
    public static final int MCU_VID = 0x0B8C;

    /**
     * Pid and Vid for each target device, when need to upgrade.
     * When begin to upgrade, device will enter into bootloader mode.
     */
    public static final int EMR_HDX_BOOT_LOADER_PID = 0xDCBA;
    public static final int EMR_HDX_BOOT_LOADER_VID = 0x0ED1;

    public static final int TOUCH_BOOT_LOADER_PID_HX = 0xF0FE;

    public static final int TOUCH_FCT_BOOT_LOADER_PID = 0xDF11;
    public static final int TOUCH_FCT_BOOT_LOADER_VID = 0x28E1;

    /**
     * These equal TOUCH_VID_HX with TOUCH_BOOT_LOADER_PID_HX, so the MCU and HX touch bootloaders
     * have identical USB IDs.
     */
    public static final int MCU_BOOT_LOADER_PID = 0xF0FE;
    public static final int MCU_BOOT_LOADER_VID = 0x1FF7;

    private VidPidConfigs() {

    }
}
