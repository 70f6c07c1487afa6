/*
 * Report ID and version command bytes for McuDevice's bootloader version requests.
 */
package com.obvenia.upgrade.device.mcu;

class CommandConstant {
    static final byte BL_REPORT_ID = -2;
    static final byte CMD_VERSION_PAUSE = 0x3;

    private CommandConstant() {
    }
}
