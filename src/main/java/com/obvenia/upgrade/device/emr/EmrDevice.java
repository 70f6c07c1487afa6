/*
 * Updates the EMR device's firmware over USB. enterBootLoader switches the device into its
 * bootloader. upgrade then reads the image, connects to the bootloader device and streams the
 * image as 1056-byte frames. Before each frame, sendFrame polls a status read until the device
 * reports it is ready. After the last frame, a similar poll must pass before the exit command is
 * sent. The 16 header bytes live in one static array that getBurnHeader rewrites for every frame.
 */
package com.obvenia.upgrade.device.emr;

import android.hardware.usb.UsbDevice;

import com.obvenia.upgrade.config.VidPidConfigs;
import com.obvenia.upgrade.device.base.BaseHidDevice;
import com.obvenia.upgrade.device.usb.UsbDeviceWrapper;
import com.obvenia.upgrade.device.usb.UsbSetupPacket;
import com.obvenia.upgrade.utils.CommonLog;
import com.obvenia.upgrade.utils.CommonUtils;
import com.obvenia.upgrade.utils.FileUtil;
import com.obvenia.upgrade.utils.UsbManagerHolder;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

public class EmrDevice extends BaseHidDevice {
    /**
     * Frame layout is 16 header bytes, then PACKAGE_SIZE image bytes, then 16 tail bytes (16 +
     * 1024 + 16 = 1056).
     */
    private static final int FRAME_SIZE = 1056;
    private static final int PACKAGE_SIZE = 1024;
    /**
     * Header template; getBurnHeader overwrites bytes 2 to 5 with the chunk's offsets, and the
     * other bytes stay fixed.
     */
    private static final byte[] ORIGINAL_HEADER =
            {0x1, 0x0, 0x0, 0x0, 0x0, 0x0, (byte) 0xff,
                    (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
                    (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff};
    private static final byte[] TAIL =
            {(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
                    (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
                    (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
                    (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff};

    public EmrDevice() {
        super(VidPidConfigs.EMR_HDX_VID, VidPidConfigs.EMR_HDX_PID,
                VidPidConfigs.EMR_HDX_BOOT_LOADER_VID, VidPidConfigs.EMR_HDX_BOOT_LOADER_PID);
    }

    @Override
    public void enterBootLoader() {
        UsbDevice usbDevice = getUsbDevice();
        if (usbDevice == null) {
            CommonLog.e("[EmrDevice] cannot find UsbDevice when enter bootLoader.");
            return;
        }

        UsbDeviceWrapper usbDeviceWrapper = new UsbDeviceWrapper(UsbManagerHolder.i().getUsbManager(), usbDevice);
        boolean connected = usbDeviceWrapper.connectDevice();
        if (!connected) {
            CommonLog.e("[EmrDevice] enter bootLoader failed because connecting to UsbDevice failed.");
            return;
        }

        CommonLog.i("[EmrDevice] send command to enter bootloader mode(bulkTransfer).");
        // The wait runs only if this empty bulk transfer was sent.
        boolean result = usbDeviceWrapper.bulkTransferWithoutReceive(new byte[]{});
        if (result) {
            waitingToEnterBootloader();
        }

        // If no bootloader device has appeared, either because the bulk send failed or because the
        // device did not switch, the code falls back to an empty control write and waits again.
        if (getBootLoaderDevice() == null) {
            CommonLog.i("[EmrDevice] send command to enter bootloader mode(controlTransfer).");
            usbDeviceWrapper.control(UsbSetupPacket.write(0x0301, new byte[]{}));
            waitingToEnterBootloader();
        }

        usbDeviceWrapper.disConnectDevice();
    }

    @Override
    public boolean upgrade(String file) {
        boolean upgraded = false;
        if (!FileUtil.isFileExist(file)) {
            CommonLog.e("[EmrDevice] upgrade failed because upgrade file does not exist.");
            return upgraded;
        }

        byte[] binBuffer = FileUtil.readHex(file);
        if (binBuffer.length == 0) {
            CommonLog.e("[EmrDevice] upgrade failed because binBuffer length is 0.");
            return upgraded;
        }

        UsbDevice usbDevice = getBootLoaderDevice();
        if (usbDevice == null) {
            CommonLog.e("[EmrDevice] cannot find bootloader UsbDevice when upgrade.");
            return upgraded;
        }
        UsbDeviceWrapper usbDeviceWrapper = new UsbDeviceWrapper(UsbManagerHolder.i().getUsbManager(), usbDevice);

        boolean connected = usbDeviceWrapper.connectDevice();
        if (connected) {
            upgraded = upgrade(usbDeviceWrapper, binBuffer);
        } else {
            CommonLog.e("[EmrDevice] upgrade failed because connecting to UsbDevice failed.");
        }
        usbDeviceWrapper.disConnectDevice();
        return upgraded;
    }

    private boolean upgrade(UsbDeviceWrapper usbDeviceWrapper, byte[] binBuffer) {
        // Counts the full 1024-byte chunks. For example, a 2500-byte image gives packageCount 2
        // and a 452-byte remainder, which goes out as a third, padded frame.
        int packageCount = binBuffer.length / PACKAGE_SIZE;
        CommonLog.i("[EmrDevice] total packages count: " + packageCount);

        for (int i = 0; i < packageCount; i++) {
            byte[] frameBuffer = new byte[FRAME_SIZE];
            // copy header
            byte[] header = getBurnHeader(i * PACKAGE_SIZE);
            // The header array is shared, so it must be copied into the frame before the next
            // getBurnHeader call rewrites it.
            System.arraycopy(header, 0, frameBuffer, 0, header.length);

            // copy the bin
            System.arraycopy(binBuffer, i * PACKAGE_SIZE, frameBuffer, header.length, PACKAGE_SIZE);

            // copy the tail
            System.arraycopy(TAIL, 0, frameBuffer, header.length + PACKAGE_SIZE, TAIL.length);
            try {
                sendFrame(usbDeviceWrapper, frameBuffer);
            } catch (IOException | TimeoutException e) {
                CommonLog.e("Send Frame fail!", e);
                return false;
            }

            // With packageCount 2 this logs 50 and then 100. An image under 1024 bytes skips the
            // loop, so this division never runs with zero.
            int progress = (i + 1) * 100 / packageCount;
            CommonLog.i("[EmrDevice] upgrade progress: " + progress);
        }

        int restCount = binBuffer.length % PACKAGE_SIZE;
        if (restCount > 0) {
            byte[] frameBuffer = new byte[FRAME_SIZE];
            // copy header
            byte[] header = getBurnHeader(packageCount * PACKAGE_SIZE);
            System.arraycopy(header, 0, frameBuffer, 0, header.length);

            // copy the bin
            System.arraycopy(binBuffer, packageCount * PACKAGE_SIZE, frameBuffer, header.length, restCount);

            // supplement
            for (int i = 0; i < PACKAGE_SIZE - restCount; i++) {
                frameBuffer[header.length + restCount + i] = (byte) 0xFF;
            }

            // copy the tail
            System.arraycopy(TAIL, 0, frameBuffer, header.length + PACKAGE_SIZE, TAIL.length);
            try {
                sendFrame(usbDeviceWrapper, frameBuffer);
            } catch (IOException | TimeoutException e) {
                CommonLog.e("Send Frame fail!", e);
                return false;
            }
            CommonLog.d("[EmrDevice] upgrade progress: 100");
        }

        // If the final status check fails, the method returns false without sending the exit
        // command.
        if (!waitForFinish(usbDeviceWrapper)) {
            return false;
        }
        exitBootLoader(usbDeviceWrapper);
        return true;
    }

    /**
     * Writes start into header bytes 2-3 and start + 1023 into bytes 4-5, high byte first, keeping
     * the low 16 bits of each. For example, start 1024 gives 0x04 0x00 and end 2047 gives 0x07
     * 0xFF. The padded last frame also carries a full 1024-byte range.
     */
    private byte[] getBurnHeader(int start) {
        ORIGINAL_HEADER[2] = (byte) ((start >> 8) & 0xFF);
        ORIGINAL_HEADER[3] = (byte) (start & 0xFF);

        int end = start + PACKAGE_SIZE - 1;
        ORIGINAL_HEADER[4] = (byte) ((end >> 8) & 0xFF);
        ORIGINAL_HEADER[5] = (byte) (end & 0xFF);
        return ORIGINAL_HEADER;
    }

    /**
     * If the readiness wait throws TimeoutException, the frame is not sent.
     */
    private void sendFrame(UsbDeviceWrapper usbDeviceWrapper, byte[] frameBuffer) throws IOException, TimeoutException {
        waitForWriting(usbDeviceWrapper);
        usbDeviceWrapper.control(UsbSetupPacket.write(0x300, frameBuffer));
    }

    /**
     * Reads 8 status bytes up to 10 times, 10 ms apart, and accepts byte 4 equal to 0x2 or 0x4. A
     * missing or short reply counts as not ready. Throws after the tenth miss.
     */
    private void waitForWriting(UsbDeviceWrapper usbDeviceWrapper) throws TimeoutException {
        byte byteFour = 0x0;
        for (int i = 0; i < 10; i++) {
            byte[] data = usbDeviceWrapper.control(UsbSetupPacket.read(0x100, 8));
            if (data != null && data.length == 8) {
                byteFour = data[4];
                if (byteFour == 0x2 || byteFour == 0x4) {
                    break;
                }
            }
            CommonUtils.safeSleep(10);
        }
        CommonLog.d(byteFour + "");
        if (byteFour != 0x2 && byteFour != 0x4) {
            throw new TimeoutException("device not ready for writing: " + byteFour);
        }
    }

    /**
     * Uses the same polling as waitForWriting, but only 0x2 counts, and failure returns false
     * instead of throwing.
     */
    private boolean waitForFinish(UsbDeviceWrapper usbDeviceWrapper) {
        byte byteFour = 0x0;
        for (int i = 0; i < 10; i++) {
            byte[] data = usbDeviceWrapper.control(UsbSetupPacket.read(0x100, 8));
            if (data != null && data.length == 8) {
                byteFour = data[4];
                if (byteFour == 0x2) {
                    break;
                }
            }
            CommonUtils.safeSleep(10);
        }
        CommonLog.d(byteFour + "");
        return byteFour == 0x2;
    }

    /**
     * The connection stays open here; the public upgrade closes it afterwards.
     */
    private void exitBootLoader(UsbDeviceWrapper usbDeviceWrapper) {
        CommonLog.i("[EmrDevice] send command to exit bootloader mode.");
        usbDeviceWrapper.control(UsbSetupPacket.write(0x200, new byte[]{}));
        waitingToExitBootloader();
    }
}
