package com.obvenia.stubs;

import java.util.Arrays;

/**
 * Stand-in for the EMR pen digitizer (0x0ED1:0x798C, bootloader 0x0ED1:0xDCBA), driven by HID
 * control transfers. Its flash starts erased (0xFF); its image is the flash up to the last
 * programmed byte that is not 0xFF.
 */
public class EmrStandIn extends UsbStandIn {
    private static final int SET_REPORT_TYPE = 0x21;
    private static final int SET_REPORT = 0x09;
    private static final int GET_REPORT_TYPE = 0xA1;
    private static final int GET_REPORT = 0x01;
    private static final int DATA_OFFSET = 16;
    private static final int DATA_SIZE = 1024;

    private byte[] mFlash = new byte[0];

    public EmrStandIn() {
        super("emr", 0x0ED1, 0x798C, 0x0ED1, 0xDCBA);
    }

    @Override
    protected void onReport(byte[] data) {
        // Interrupt reports carry no command in either mode.
    }

    @Override
    protected int onControl(int requestType, int request, int value, byte[] buffer, int length) {
        boolean setReport = requestType == SET_REPORT_TYPE && request == SET_REPORT;
        if (!isInBootLoader()) {
            if (setReport && value == 0x0301) {
                setBootLoader(true);
                return length;
            }
            return -1;
        }
        if (requestType == GET_REPORT_TYPE && request == GET_REPORT && value == 0x0100
                && length == 8) {
            Arrays.fill(buffer, 0, length, (byte) 0);
            buffer[4] = 0x02;
            return length;
        }
        if (setReport && value == 0x0300 && length >= DATA_OFFSET + DATA_SIZE) {
            int start = (buffer[2] & 0xFF) << 8 | (buffer[3] & 0xFF);
            int end = (buffer[4] & 0xFF) << 8 | (buffer[5] & 0xFF);
            if (end - start + 1 != DATA_SIZE) {
                return -1;
            }
            if (mFlash.length <= end) {
                int oldLength = mFlash.length;
                mFlash = Arrays.copyOf(mFlash, end + 1);
                Arrays.fill(mFlash, oldLength, mFlash.length, (byte) 0xFF);
            }
            System.arraycopy(buffer, DATA_OFFSET, mFlash, start, DATA_SIZE);
            return length;
        }
        if (setReport && value == 0x0200) {
            int used = mFlash.length;
            while (used > 0 && mFlash[used - 1] == (byte) 0xFF) {
                used--;
            }
            mImage = Arrays.copyOf(mFlash, used);
            setBootLoader(false);
            return length;
        }
        return -1;
    }
}
