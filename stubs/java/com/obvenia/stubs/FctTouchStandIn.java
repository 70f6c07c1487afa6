package com.obvenia.stubs;

import java.util.Arrays;

/**
 * Stand-in for the FCT touch controller (0x28E1:0xB100, bootloader 0x28E1:0xDF11). Its bootloader
 * takes "REQ." with the package count, "DAT." packages of at most 57 bytes stored at index * 57,
 * "END." with the sum of the image's little-endian 32-bit words, and "RESET..", which returns it to
 * normal mode only after an accepted END. A failing flash has its END refused.
 */
public class FctTouchStandIn extends UsbStandIn {
    private static final int PACKAGE_SIZE = 57;
    private static final byte OK = 0x4F;
    private static final byte REFUSED = 0x45;

    private byte[] mReceived = new byte[0];
    private boolean mVerified;

    public FctTouchStandIn() {
        super("fct", 0x28E1, 0xB100, 0x28E1, 0xDF11);
    }

    @Override
    protected void onReport(byte[] data) {
        if (!isInBootLoader()) {
            if (startsWith(data, (byte) 0xA1, (byte) 0x55, (byte) 0xDF, (byte) 0x01)) {
                setBootLoader(true);
            }
            return;
        }
        byte[] report = new byte[64];
        if (startsWith(data, "REQ.".getBytes())) {
            mReceived = new byte[0];
            mVerified = false;
            report[2] = OK;
        } else if (startsWith(data, "DAT.".getBytes())) {
            int index = littleEndian16(data, 4);
            int length = data[6] & 0xFF;
            int end = index * PACKAGE_SIZE + length;
            if (mReceived.length < end) {
                mReceived = Arrays.copyOf(mReceived, end);
            }
            System.arraycopy(data, 7, mReceived, index * PACKAGE_SIZE, length);
            report[2] = (byte) index;
            report[3] = (byte) (index >> 8);
        } else if (startsWith(data, "END.".getBytes())) {
            int sum = littleEndian16(data, 4) | littleEndian16(data, 6) << 16;
            mVerified = !mFailNextFlash && sum == wordSum(mReceived);
            mFailNextFlash = false;
            report[2] = mVerified ? OK : REFUSED;
        } else if (startsWith(data, "RESET..".getBytes())) {
            if (mVerified) {
                mImage = mReceived;
                setBootLoader(false);
            }
            return;
        } else {
            return;
        }
        reply(report);
    }

    /** The sum of the image's little-endian 32-bit words, zero-padded, wrapping like an int. */
    static int wordSum(byte[] image) {
        byte[] padded = Arrays.copyOf(image, (image.length + 3) / 4 * 4);
        int sum = 0;
        for (int i = 0; i < padded.length; i += 4) {
            sum += littleEndian16(padded, i) | littleEndian16(padded, i + 2) << 16;
        }
        return sum;
    }
}
