/*
 * Updates a touch controller's firmware over USB HID. enterBootLoader sends the switch request to
 * the device under its normal IDs, then disconnects and waits. upgrade opens the bootloader device
 * and sends the file as zero-padded 64-byte packages, one request and one reply at a time.
 * parseUpgradeStatus turns status byte 1 of each reply into an UpgradeStatus. The loop in upgrade
 * uses that status to go on, resend the same package, record success or stop.
 */
package com.obvenia.upgrade.device.touch;

import android.hardware.usb.UsbDevice;

import com.obvenia.upgrade.config.VidPidConfigs;
import com.obvenia.upgrade.device.base.BaseHidDevice;
import com.obvenia.upgrade.device.touch.protocol.HXTouchProtocol;
import com.obvenia.upgrade.device.usb.UsbDeviceWrapper;
import com.obvenia.upgrade.utils.CommonLog;
import com.obvenia.upgrade.utils.FileUtil;
import com.obvenia.upgrade.utils.UsbManagerHolder;

import java.nio.ByteBuffer;

/**
 * hx touch device
 */

public class HXTouchDevice extends BaseHidDevice
{

    // mainBootloader ack
    public static final byte MAIN_BL_VERSION_GET_RE = 0x03;
    public static final byte MAIN_BL_STATUS_NEXT_RE = 0x04;
    public static final byte MAIN_BL_STATUS_NOACK_RE = 0x02;
    public static final byte MAIN_BL_STATUS_FINISH_RE = 0x05;
    public static final byte MAIN_BL_VERSION_GET = 0x03;
    public static final byte BL_REPORT_ID = (byte) 0xFE;
    /**
     * Payload per package; the last package is filled with zeros to this length. For example, 130
     * bytes give 3 packages, the last with 2 data bytes and 62 zeros.
     */
    private static final int PKG_LENGTH = 64;

    public HXTouchDevice()
    {
        // Both modes use the same vendor ID constant, with separate product ID constants for
        // normal and bootloader mode.
        super(VidPidConfigs.TOUCH_VID_HX, VidPidConfigs.TOUCH_PID_HX,
                VidPidConfigs.TOUCH_VID_HX, VidPidConfigs.TOUCH_BOOT_LOADER_PID_HX);
    }

    @Override
    public void enterBootLoader()
    {
        UsbDevice usbDevice = getUsbDevice();
        if (usbDevice == null)
        {
            CommonLog.e("[HXTouchDevice] cannot find UsbDevice when enter bootLoader.");
        }
        else
        {
            UsbDeviceWrapper usbDeviceWrapper = new UsbDeviceWrapper(UsbManagerHolder.i().getUsbManager(), usbDevice);
            if (usbDeviceWrapper.connectDevice())
            {
                CommonLog.i("[HXTouchDevice] send command to enter bootloader mode.");
                // The write result is ignored, and the disconnect and wait run even when
                // connecting failed.
                usbDeviceWrapper.write(HXTouchProtocol.enterBootLoaderRequest(), 5000);
            }
            else
            {
                CommonLog.e("[HXTouchDevice] enter bootLoader failed because connecting to UsbDevice failed.");
            }
            usbDeviceWrapper.disConnectDevice();
            waitingToEnterBootloader();
        }
    }

    @Override
    public boolean upgrade(String path)
    {
        // Stays false unless a FINISH reply is seen, so every early exit below reports failure.
        boolean success = false;
        if (!FileUtil.isFileExist(path))
        {
            CommonLog.e("[HXTouchDevice] upgrade failed because upgrade file does not exist.");
        }
        else
        {
            byte[] binBuffer = FileUtil.readBin(path);
            if (binBuffer.length == 0)
            {
                CommonLog.e("[HXTouchDevice] upgrade failed because binBuffer length is 0.");
            }
            else
            {
                UsbDevice bootLoaderDevice = getBootLoaderDevice();
                if (bootLoaderDevice == null)
                {
                    CommonLog.e("[HXTouchDevice] cannot find bootloader UsbDevice when upgrade.");
                }
                else
                {
                    UsbDeviceWrapper usbDeviceWrapper = new UsbDeviceWrapper(UsbManagerHolder.i().getUsbManager(), bootLoaderDevice);
                    if (usbDeviceWrapper.connectDevice())
                    {
                        // Rounds up to whole packages; for example, 130 bytes give (130 + 63) / 64
                        // = 3.
                        int totalPkgNum = ((binBuffer.length + (PKG_LENGTH - 1)) / PKG_LENGTH);
                        for (int i = 0; i < totalPkgNum; i++)
                        {
                            byte[] sendBuff = new byte[PKG_LENGTH];
                            System.arraycopy(binBuffer, i * PKG_LENGTH, sendBuff, 0, Math.min(PKG_LENGTH, binBuffer.length - i * PKG_LENGTH));
                            ByteBuffer sendResult = usbDeviceWrapper.writeAndReadOnce(HXTouchProtocol.packageDownloadRequest(i, sendBuff));
                            // A null reply maps to ERROR, so a failed read stops the transfer the
                            // same way a bad status byte does.
                            UpgradeStatus upgradeStatus = parseUpgradeStatus(sendResult);
                            // Each break leaves only the switch. An ERROR ends the loop with no
                            // more packages sent; otherwise the result is set by the latest FINISH.
                            switch (upgradeStatus)
                            {
                                case NEXT:
                                    CommonLog.i("[HXTouchDevice] upgrade progress: " + (i + 1) + "/" + totalPkgNum);
                                    break;
                                case FINISH:
                                    success = true;
                                    break;
                                case NOACK:
                                    // Decrementing before the loop's increment resends the same
                                    // package. This loop sets no limit on repeated NOACK replies.
                                    i--;
                                    break;
                                case ERROR:
                                    success = false;
                                    i = totalPkgNum;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    else
                    {
                        CommonLog.e("[HXTouchDevice] upgrade failed because connecting to bootloader UsbDevice failed.");
                    }
                    // Disconnects whether or not connecting succeeded.
                    usbDeviceWrapper.disConnectDevice();
                }
            }
        }
        return success;
    }

    /**
     * Reads only byte 1 of the reply. A null reply, or any value other than the three known status
     * codes, becomes ERROR.
     */
    private UpgradeStatus parseUpgradeStatus(ByteBuffer byteBuffer)
    {
        UpgradeStatus status;
        if (byteBuffer == null)
        {
            status = UpgradeStatus.ERROR;
        }
        else
        {
            switch (byteBuffer.get(1))
            {
                case MAIN_BL_STATUS_FINISH_RE:
                    status = UpgradeStatus.FINISH;
                    break;
                case MAIN_BL_STATUS_NEXT_RE:
                    status = UpgradeStatus.NEXT;
                    break;
                case MAIN_BL_STATUS_NOACK_RE:
                    status = UpgradeStatus.NOACK;
                    break;
                default:
                    status = UpgradeStatus.ERROR;
                    break;
            }
        }
        return status;
    }

    /**
     * Outcome of one package exchange, as used by the loop in upgrade.
     */
    enum UpgradeStatus
    {
        NEXT, FINISH, NOACK, ERROR
    }

}
