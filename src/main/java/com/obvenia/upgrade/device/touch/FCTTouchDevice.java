/*
 * Updates a touch controller's firmware over USB HID in two phases. enterBootLoader sends the
 * switch request to the device found under its normal IDs, then disconnects and waits. upgrade
 * opens the device found under the bootloader IDs and runs startUpgrade with the package count,
 * burnData with 57-byte packages and endUpgrade with a word-sum checksum, in that order. Each step
 * runs only if the one before it succeeded. endUpgrade also sends the exit-bootloader request and
 * waits for the device to leave that mode.
 */
package com.obvenia.upgrade.device.touch;

import android.hardware.usb.UsbDevice;

import com.obvenia.upgrade.config.VidPidConfigs;
import com.obvenia.upgrade.device.base.BaseHidDevice;
import com.obvenia.upgrade.device.touch.protocol.FCTTouchProtocol;
import com.obvenia.upgrade.device.usb.UsbDeviceWrapper;
import com.obvenia.upgrade.device.utils.ByteUtils;
import com.obvenia.upgrade.utils.CommonLog;
import com.obvenia.upgrade.utils.FileUtil;
import com.obvenia.upgrade.utils.UsbManagerHolder;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class FCTTouchDevice extends BaseHidDevice
{

    /**
     * Firmware bytes per download package; the last package carries the remainder without padding.
     */
    private static final int PKG_LENGTH = 57;

    public FCTTouchDevice()
    {
        super(VidPidConfigs.TOUCH_FCT_VID, VidPidConfigs.TOUCH_FCT_PID,
                VidPidConfigs.TOUCH_FCT_BOOT_LOADER_VID, VidPidConfigs.TOUCH_FCT_BOOT_LOADER_PID);
    }

    @Override
    public void enterBootLoader()
    {
        UsbDevice usbDevice = getUsbDevice();
        if (usbDevice == null)
        {
            CommonLog.e("[FCTTouchDevice] cannot find UsbDevice when enter bootLoader.");
        }
        else
        {
            UsbDeviceWrapper usbDeviceWrapper = new UsbDeviceWrapper(UsbManagerHolder.i().getUsbManager(), usbDevice);
            if (usbDeviceWrapper.connectDevice())
            {
                CommonLog.i("[FCTTouchDevice] send command to enter bootloader mode.");
                // The write result is ignored. The wrapper is disconnected and the wait runs
                // whether or not connecting or writing succeeded.
                usbDeviceWrapper.write(FCTTouchProtocol.enterBootLoaderRequest(), 5000);
            }
            else
            {
                CommonLog.e("[FCTTouchDevice] enter bootLoader failed because connecting to UsbDevice failed.");
            }
            usbDeviceWrapper.disConnectDevice();
            waitingToEnterBootloader();
        }
    }

    @Override
    public boolean upgrade(String path)
    {
        if (!FileUtil.isFileExist(path))
        {
            CommonLog.e("[FCTTouchDevice] upgrade failed because upgrade file does not exist.");
        }
        else
        {
            byte[] binBuffer = FileUtil.readBin(path);
            if (binBuffer.length == 0)
            {
                CommonLog.e("[FCTTouchDevice] upgrade failed because binBuffer length is 0.");
            }
            else
            {
                UsbDevice bootLoaderDevice = getBootLoaderDevice();
                if (bootLoaderDevice == null)
                {
                    CommonLog.e("[FCTTouchDevice] cannot find bootloader UsbDevice when upgrade.");
                }
                else
                {
                    UsbDeviceWrapper usbDeviceWrapper = new UsbDeviceWrapper(UsbManagerHolder.i().getUsbManager(), bootLoaderDevice);
                    if (usbDeviceWrapper.connectDevice())
                    {
                        // Rounds up: a 1000-byte file gives (1000 + 56) / 57 = 18 packages, the
                        // last holding 31 bytes.
                        int totalPkgNum = ((binBuffer.length + (PKG_LENGTH - 1)) / PKG_LENGTH);
                        CommonLog.d("[FCTTouchDevice] total package number is: " + totalPkgNum);
                        // A failure in startUpgrade or burnData skips endUpgrade, so no
                        // exit-bootloader request is sent on those paths. Every failure falls
                        // through to the disconnect below.
                        if (startUpgrade(usbDeviceWrapper, totalPkgNum))
                        {
                            if (burnData(usbDeviceWrapper, binBuffer, totalPkgNum))
                            {
                                if (endUpgrade(usbDeviceWrapper, binBuffer))
                                {
                                    // The success path disconnects here and returns, so the
                                    // disconnect below runs only on failure.
                                    usbDeviceWrapper.disConnectDevice();
                                    CommonLog.i("[FCTTouchDevice] upgrade succeeded.");
                                    return true;
                                }
                            }
                        }
                    }
                    else
                    {
                        CommonLog.e("[FCTTouchDevice] upgrade failed because connecting to bootloader UsbDevice failed.");
                    }
                    usbDeviceWrapper.disConnectDevice();
                    CommonLog.i("[FCTTouchDevice] upgrade failed.");
                }
            }
        }
        return false;
    }

    private boolean startUpgrade(UsbDeviceWrapper usbDeviceWrapper, int totalPkgNum)
    {
        boolean success = false;
        ByteBuffer startResult = usbDeviceWrapper.writeAndReadOnce(FCTTouchProtocol.startUpgradeRequest(totalPkgNum));
        if (startResult == null)
        {
            CommonLog.e("[FCTTouchDevice] start upgrade failed because the response is null.");
        }
        else
        {
            // Only a reply with 0x4F at byte 2 counts as accepted; on a mismatch, byte 2 is
            // logged.
            if (startResult.get(2) != 0x4F)
            {
                CommonLog.e("[FCTTouchDevice] start upgrade failed because the response returned an incorrect value: " + startResult.get(2));
            }
            else
            {
                CommonLog.i("[FCTTouchDevice] send command to start upgrade succeeded.");
                success = true;
            }
        }
        return success;
    }

    private boolean endUpgrade(UsbDeviceWrapper usbDeviceWrapper, byte[] binBuffer)
    {
        boolean isSuccess = false;
        // Sums the file as 32-bit words in int arithmetic, which wraps on overflow. Each word is
        // built from its four bytes, passed highest index first.
        int crc = 0;
        // pad to whole 4-byte words so a trailing partial word can be read
        byte[] paddedBuffer = Arrays.copyOf(binBuffer, (binBuffer.length + 3) / 4 * 4);
        // For example, a 10-byte file is padded to 12 bytes, giving three words; the last is made
        // of bytes 8 and 9 and two zeros.
        for (int i = 0; i < ((binBuffer.length + 3) / 4); i++)
        {
            crc += ByteUtils.combineByte(paddedBuffer[i * 4 + 3], paddedBuffer[i * 4 + 2], paddedBuffer[i * 4 + 1], paddedBuffer[i * 4]);
        }
        ByteBuffer endResult = usbDeviceWrapper.writeAndReadOnce(FCTTouchProtocol.endUpgradeRequest(crc));
        if (endResult == null)
        {
            CommonLog.e("[FCTTouchDevice] end upgrade failed because the response is null.");
        }
        else
        {
            if (endResult.get(2) != 0x4F)
            {
                CommonLog.e("[FCTTouchDevice] end upgrade failed because the response returned an incorrect value: " + endResult.get(2));
            }
            else
            {
                CommonLog.i("[FCTTouchDevice] send command to end upgrade succeeded.");
                isSuccess = true;
            }
        }

        // The exit request and the wait run even when the end reply was missing or rejected, and
        // the exit reply is not examined.
        CommonLog.i("[FCTTouchDevice] send command to exit bootloader mode.");
        usbDeviceWrapper.writeAndReadOnce(FCTTouchProtocol.exitBootLoaderRequest());

        waitingToExitBootloader();
        return isSuccess;
    }

    private boolean burnData(UsbDeviceWrapper usbDeviceWrapper, byte[] binBuffer, int totalPkgNum)
    {
        for (int i = 0; i < totalPkgNum; i++)
        {
            // Each package takes up to 57 bytes from offset i * 57; with 1000 bytes, package 17
            // gets 1000 - 969 = 31.
            int dataLength = Math.min(PKG_LENGTH, binBuffer.length - i * PKG_LENGTH);
            byte[] sendBuff = new byte[dataLength];
            System.arraycopy(binBuffer, i * PKG_LENGTH, sendBuff, 0, dataLength);

            ByteBuffer sendResult = usbDeviceWrapper.writeAndReadOnce(FCTTouchProtocol.packageDownloadRequest(i, sendBuff));
            // Progress is computed and logged before the reply is checked; for example, package 0
            // of 18 logs 100 / 18 = 5.
            int progress = (i + 1) * 100 / totalPkgNum;
            CommonLog.i("[FCTTouchDevice] upgrade progress: " + progress);
            if (sendResult == null)
            {
                CommonLog.e("[FCTTouchDevice] upgrade failed because the response is null.");
                return false;
            }
            else
            {
                // The device must echo the package index, combined from reply bytes 3 and 2. Any
                // mismatch stops the burn with no retry.
                int index = ByteUtils.combineByte(sendResult.get(3), sendResult.get(2));
                if (index != i)
                {
                    CommonLog.e("[FCTTouchDevice] start upgrade failed because the response returned an incorrect value, return index is " + index + ", expected index is " + i);
                    return false;
                }
            }
        }
        CommonLog.i("[FCTTouchDevice] burn data succeeded.");
        return true;
    }

}
