/*
 * Builds 64-byte command packets for a second touch controller; each command starts with a report
 * ID byte, then a main and a sub command byte, and the rest stays zero.
 */
package com.obvenia.upgrade.device.touch.protocol;

import java.nio.ByteBuffer;

public class HXTouchProtocol {

    public static final int COMMAND_LENGTH = 64;

    public static final byte MAIN_BL_VERSION_GET = 0x3;
    public static final byte MAIN_BOOTLOADER = (byte) 0xAA;
    public static final byte SUB_BL_RESTART = 0x04;

    public static final byte DEFAULT_BYTE = 0x00;

    public static final byte BL_REPORT_ID = (byte) 0xFE;
    public static final byte TOUCH_REPORT_ID = (byte) 0xFC;

    public ByteBuffer endUpgradeRequest(int crc32) {
        return null;
    }

    public static ByteBuffer startUpgradeRequest(int packageCount) {
        // Produces FE 03 00: the bootloader report ID, the version-get main command and a zero sub
        // command.
        return createBLByteBuffer(MAIN_BL_VERSION_GET, DEFAULT_BYTE);
    }

    public static ByteBuffer packageDownloadRequest(int packageIndex, byte[] data) {
        // The data goes in unframed from offset 0; more than 64 bytes throws
        // BufferOverflowException.
        return ByteBuffer.allocate(COMMAND_LENGTH).put(data);
    }

    public ByteBuffer exitBootLoaderRequest() {
        return null;
    }

    /**
     * Force the chip to start programming
     *
     * @return command
     */
    public static ByteBuffer enterBootLoaderRequest() {
        // Unlike the bootloader commands, this one is sent under the touch report ID, giving FC AA
        // 04.
        return ByteBuffer.allocate(COMMAND_LENGTH).put(TOUCH_REPORT_ID).put(MAIN_BOOTLOADER).put(SUB_BL_RESTART);
    }

    private static ByteBuffer createBLByteBuffer(byte mainCommand, byte subCommand) {
        return ByteBuffer.allocate(COMMAND_LENGTH).put(BL_REPORT_ID).put(mainCommand).put(subCommand);
    }

}
