package com.obvenia.stubs;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Stand-in for the HX touch controller (0x1FF7:0x0100, bootloader 0x1FF7:0xF0FE). In its
 * bootloader every 64-byte report is firmware, answered "next" (0x04) in byte 1 until its image
 * size has arrived, then "finish" (0x05), and it returns to normal mode. A failing flash is
 * answered with an error code and leaves it in its bootloader.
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
        mReceived.write(data, 0, data.length);
        boolean complete = mReceived.size() >= mImageSize;
        byte[] report = new byte[64];
        report[0] = (byte) 0xFE;
        report[1] = mFailNextFlash ? ERROR : complete ? FINISH : NEXT;
        if (complete) {
            if (mFailNextFlash) {
                mFailNextFlash = false;
            } else {
                mImage = Arrays.copyOf(mReceived.toByteArray(), mImageSize);
                setBootLoader(false);
            }
            mReceived.reset();
        }
        reply(report);
    }
}
