package com.obvenia.stubs;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Stand-in for the HX touch controller (0x1FF7:0x0100, bootloader 0x1FF7:0xF0FE). In its
 * bootloader every 64-byte report is firmware, answered "next" (0x04) in byte 1 until its image
 * size has arrived, then "finish" (0x05), and it returns to normal mode. A failing flash has its
 * first package answered with an error code; that download is dropped and it stays in its
 * bootloader, where the next package starts a new one.
 */
public class HxTouchStandIn extends UsbStandIn {
    private static final byte NEXT = 0x04;
    private static final byte FINISH = 0x05;
    private static final byte ERROR = 0x0E;

    private final int mImageSize;
    private final ByteArrayOutputStream mReceived = new ByteArrayOutputStream();

    public HxTouchStandIn(int imageSize) {
        super("hx", 0x1FF7, 0x0100, 0x1FF7, 0xF0FE);
        mImageSize = imageSize;
    }

    @Override
    protected void onReport(byte[] data) {
        if (!isInBootLoader()) {
            if (startsWith(data, (byte) 0xFC, (byte) 0xAA, (byte) 0x04)) {
                mReceived.reset();
                setBootLoader(true);
            }
            return;
        }
        byte[] report = new byte[64];
        report[0] = (byte) 0xFE;
        if (mFailNextFlash) {
            mFailNextFlash = false;
            mReceived.reset();
            report[1] = ERROR;
        } else {
            mReceived.write(data, 0, data.length);
            boolean complete = mReceived.size() >= mImageSize;
            report[1] = complete ? FINISH : NEXT;
            if (complete) {
                mImage = Arrays.copyOf(mReceived.toByteArray(), mImageSize);
                setBootLoader(false);
                mReceived.reset();
            }
        }
        reply(report);
    }
}
