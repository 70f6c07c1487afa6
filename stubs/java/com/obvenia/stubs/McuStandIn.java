package com.obvenia.stubs;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Stand-in for the MCU (0x0B8C:0x5001, bootloader 0x1FF7:0xF0FE). The SPI command 0x00 0x12
 * (ShadowStmcuDevice) switches it to its bootloader. There FE 03 is answered with 0x03 (version) in
 * byte 1, the bootloader version in bytes 2-4 and the sum of its image in bytes 5-8, and starts a
 * download; each 64-byte package is answered 0x04 (get next) until its image size has arrived,
 * then 0x05 (finish), and it returns to normal mode. A failing flash answers its first package
 * with 0xFF (unknown error) and leaves it in its bootloader.
 */
public class McuStandIn extends UsbStandIn {
    private static final byte VERSION = 0x03;
    private static final byte GET_NEXT = 0x04;
    private static final byte FINISH = 0x05;
    private static final byte UNKNOWN_ERROR = (byte) 0xFF;

    private final int mImageSize;
    private final ByteArrayOutputStream mReceived = new ByteArrayOutputStream();

    public McuStandIn(int imageSize) {
        super("mcu", 0x0B8C, 0x5001, 0x1FF7, 0xF0FE);
        mImageSize = imageSize;
    }

    /** A command over the SPI link; answers 0 when taken. */
    public synchronized int spiCommand(byte cmd, byte item) {
        if (cmd == 0x00 && item == 0x12 && !isInBootLoader()) {
            setBootLoader(true);
        }
        return 0;
    }

    @Override
    protected void onReport(byte[] data) {
        if (!isInBootLoader()) {
            return;
        }
        byte[] report = new byte[64];
        report[0] = (byte) 0xFE;
        if (startsWith(data, (byte) 0xFE, VERSION)) {
            mReceived.reset();
            report[1] = VERSION;
            report[2] = 0x00;
            report[3] = 0x01;
            report[4] = 0x00;
            int sum = FctTouchStandIn.wordSum(mImage);
            for (int i = 0; i < 4; i++) {
                report[5 + i] = (byte) (sum >> (8 * i));
            }
        } else if (mFailNextFlash) {
            mFailNextFlash = false;
            report[1] = UNKNOWN_ERROR;
        } else {
            mReceived.write(data, 0, data.length);
            if (mReceived.size() >= mImageSize) {
                mImage = Arrays.copyOf(mReceived.toByteArray(), mImageSize);
                mReceived.reset();
                setBootLoader(false);
                report[1] = FINISH;
            } else {
                report[1] = GET_NEXT;
            }
        }
        reply(report);
    }
}
