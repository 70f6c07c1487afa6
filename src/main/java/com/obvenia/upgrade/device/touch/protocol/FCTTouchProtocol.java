/*
 * Builds the fixed 64-byte command packets for one touch controller's firmware update: enter the
 * bootloader, announce a package count, send numbered data packages, finish with a CRC32, and
 * reset. Multi-byte numbers are written low byte first.
 */
package com.obvenia.upgrade.device.touch.protocol;

import java.nio.ByteBuffer;

public class FCTTouchProtocol {

    private static final int COMMAND_LENGTH = 64;

    private FCTTouchProtocol() {

    }

    public static ByteBuffer enterBootLoaderRequest() {
        byte[] data = new byte[]{(byte) 0xa1, 0x55, (byte) 0xDF, 0x01};
        return ByteBuffer.allocate(COMMAND_LENGTH).put(data);
    }

    public static ByteBuffer exitBootLoaderRequest() {
        return ByteBuffer.allocate(COMMAND_LENGTH).put("RESET..".getBytes());
    }

    public static ByteBuffer startUpgradeRequest(int packageCount) {
        return ByteBuffer.allocate(COMMAND_LENGTH).put("REQ.".getBytes()).put((byte) packageCount).put((byte) (packageCount >> 8));
    }

    public static ByteBuffer packageDownloadRequest(int packageIndex, byte[] data) {
        // The 7-byte header leaves 57 bytes for data; longer data overflows the 64-byte buffer and
        // throws BufferOverflowException.
        return ByteBuffer.allocate(COMMAND_LENGTH).put("DAT.".getBytes()).put((byte) packageIndex).put((byte) (packageIndex >> 8)).put((byte) data.length).put(data);
    }

    public static ByteBuffer endUpgradeRequest(int crc32) {
        // The checksum goes out low byte first, e.g. 0x12345678 is sent as 0x78 0x56 0x34 0x12.
        return ByteBuffer.allocate(COMMAND_LENGTH).put("END.".getBytes()).put((byte) crc32).put((byte) (crc32 >> 8)).put((byte) (crc32 >> 16)).put((byte) (crc32 >> 24));
    }

}
