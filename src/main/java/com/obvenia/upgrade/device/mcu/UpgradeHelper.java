/*
 * Downloads firmware to a USB device in fixed 64-byte frames. start() opens and locks the device,
 * and upgrade() asks the bootloader for its version. upgrade() then hands each reply to
 * downloadFirmware, which sends the next slice of the binary and stores the new reply in mRecvBuf.
 * upgrade() reads status byte 1 of that stored reply after each step and stops on FINISH or on an
 * error code. downloadFirmware and receiveData report failures by writing error codes into the
 * reply buffer, so mRecvBuf and mTotalSendPackages are state these methods share. start() is the
 * only public entry point.
 */
package com.obvenia.upgrade.device.mcu;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import com.obvenia.upgrade.device.utils.ByteUtils;
import com.obvenia.upgrade.device.utils.UsbUtils;
import com.obvenia.upgrade.utils.CommonLog;
import com.obvenia.upgrade.utils.CommonUtils;
import com.obvenia.upgrade.utils.UsbManagerHolder;

public class UpgradeHelper
{

    private UsbDevice mUsbDevice;
    private UsbInterface mUsbInterface;
    private UsbDeviceConnection mConnection;
    private UsbEndpoint mIn;
    private UsbEndpoint mOut;

    private int mTotalPackageNum;
    /**
     * Index of the next slice to send. downloadFirmware advances it after each reply is read and
     * steps it back on NACK.
     */
    private int mTotalSendPackages = 0;
    private byte[] mBinBuf;
    /**
     * Set by the first GET_NEXT reply and never cleared. A NACK before that point ends the
     * upgrade, while a NACK after it triggers a resend.
     */
    private boolean mIsUpgrading = false;
    private int mTotalReceivePackagesErrors = 0;

    private static final byte BL_UPD_FLAG_SET = 0x01;
    /*  Update flag set OK */
    private static final byte BL_UPD_FLAG_SET_OK = 0x01;
    /* Run bootloader for update request. */
    private static final byte BL_RUN_BL = 0x02;
    /* Update flag set no need. */
    private static final byte BL_UPD_FLAG_SET_NO_NEED = 0x02;
    /* Update flag get request */
    private static final byte BL_UPD_FLAG_GET_RE = (byte) 0x80;
    /* Update flag set reply */
    private static final byte BL_UPD_FLAG_SET_RE = (byte) 0x81;


    /* GET_VERSION */
    private static final byte NEW_ANSWER = (byte) 0xfe;
    private static final byte VERSION = 0x03;

    /**
     * Position of the status byte in every reply frame; upgrade and downloadFirmware both branch
     * on it.
     */
    private static final int ACK_INDEX = 0x01;

    private static final byte NACK = 0x02;
    private static final byte RESPONSE_UNKNOWN_ERROR = (byte) 0xff;
    /**
     * Like RESPONSE_UNKNOWN_ERROR, these codes are written into reply buffers by receiveData and
     * downloadFirmware so that upgrade() stops on its next check.
     */
    private static final byte RESPONSE_RECEIVED_ERROR = 10;
    private static final byte RESPONSE_NACK_ERROR = 11;

    private static final byte GET_NEXT = 0x04;
    private static final byte FINISH = 0x05;

    private static final int HID_BUF_LEN = 64;
    /**
     * Latest reply frame. upgrade() seeds it with the version reply before downloadFirmware first
     * reads it, so this initial zero array is never examined.
     */
    private byte[] mRecvBuf = new byte[HID_BUF_LEN];


    public UpgradeHelper(UsbDevice usbDevice, byte[] binBuffer)
    {
        mUsbDevice = usbDevice;
        // Rounded down and used only in progress logs. For example, a 130-byte file gives 2 here,
        // while readNextPackage serves three slices, the last holding 2 bytes.
        mTotalPackageNum = binBuffer.length / HID_BUF_LEN;
        mBinBuf = binBuffer;
    }

    private boolean connectDevice()
    {
        boolean connected = false;
        mUsbInterface = UsbUtils.getInterface(mUsbDevice);
        mConnection = UsbUtils.openDevice(UsbManagerHolder.i().getUsbManager(), mUsbDevice);
        if (mConnection == null)
        {
            CommonLog.e("[McuDevice] connect to mcu device failed.");
        }
        else
        {
            try
            {
                // A false or throwing lock returns false with the connection still open; the
                // finally block in start() closes it.
                if (!UsbUtils.lockUsb(mUsbInterface, mConnection))
                {
                    return connected;
                }
            } catch (Exception e)
            {
                CommonLog.e(e);
                return connected;
            }
            mIn = UsbUtils.getInEndpoint(mUsbInterface);
            mOut = UsbUtils.getOutEndpoint(mUsbInterface);
            connected = true;
        }
        return connected;
    }

    public boolean start()
    {
        boolean result = false;
        try
        {
            if (connectDevice())
            {
                result = upgrade();
            }
        } catch (Exception e)
        {
            CommonLog.e(e);
        } finally
        {
            // Runs even when lockUsb failed or threw. It is skipped when openDevice returned null,
            // since there is no connection to release.
            if (mUsbInterface != null && mConnection != null)
            {
                UsbUtils.unLockUsb(mUsbInterface, mConnection);
                mConnection.close();
            }
        }
        return result;
    }

    private byte[] getBootloaderVersion()
    {
        byte[] sendBuff = new byte[HID_BUF_LEN];
        sendBuff[0] = NEW_ANSWER;
        sendBuff[1] = VERSION;

        UsbUtils.sendData(mConnection, mOut, sendBuff, HID_BUF_LEN);

        return UsbUtils.receiveData(mConnection, mIn, HID_BUF_LEN);
    }


    private boolean upgrade()
    {
        byte[] bootloaderVersion = getBootloaderVersion();
        // Up to four more requests are made while the reply is missing or carries
        // RESPONSE_UNKNOWN_ERROR, each followed by safeSleep(500L). The last retry's reply is
        // judged by the check below, not inside the loop.
        for (int tryTimes = 1; tryTimes < 5; tryTimes++)
        {
            if (bootloaderVersion == null || bootloaderVersion[ACK_INDEX] == RESPONSE_UNKNOWN_ERROR)
            {
                CommonLog.i("[McuDevice] get bootloader version failed(" + tryTimes + ")");
                bootloaderVersion = getBootloaderVersion();
                CommonUtils.safeSleep(500L);
            }
            else
            {
                break;
            }
        }
        // Anything but VERSION in status byte 1 aborts before any firmware is sent, including an
        // error code still present after the retries.
        if (bootloaderVersion == null || bootloaderVersion[ACK_INDEX] != VERSION)
        {
            CommonLog.i("[McuDevice] CHECK_BOOT_VERSION_ERROR");
            return false;
        }

        CommonLog.i("[McuDevice] bootloaderVersion is " + ByteUtils.changeByteArrayToString(bootloaderVersion));
        String bootInfo = parseVersion(bootloaderVersion) + "\n" + parseChecksum(bootloaderVersion);
        CommonLog.i("[McuDevice] info is " + bootInfo);

        // Seeding mRecvBuf with the version reply makes the first downloadFirmware call take the
        // VERSION branch and send slice 0.
        mRecvBuf = bootloaderVersion;
        mTotalSendPackages = 0;

        while (true)
        {
            // downloadFirmware acts on the previous reply and leaves the next one in mRecvBuf, and
            // the checks below look at that new reply.
            downloadFirmware(mRecvBuf);
            updateProgress();
            if (mRecvBuf == null)
            {
                CommonLog.i("[McuDevice] UNKNOWN_ERROR");
                return false;
            }

            byte responseKeyWord = mRecvBuf[ACK_INDEX];

            if (responseKeyWord == RESPONSE_RECEIVED_ERROR)
            {
                CommonLog.e("[McuDevice] RESPONSE_RECEIVED_ERROR");
                return false;
            }
            if (responseKeyWord == RESPONSE_NACK_ERROR)
            {
                CommonLog.e("[McuDevice] RESPONSE_NACK_ERROR");
                return false;
            }
            // Read as a signed byte, every status at or above 0x80 is negative, including 0xFF.
            if (responseKeyWord == RESPONSE_UNKNOWN_ERROR || responseKeyWord < 0)
            {
                CommonLog.e("[McuDevice] RESPONSE_UNKNOWN_ERROR");
                return false;
            }

            // GET_NEXT, VERSION and NACK keep the loop going; downloadFirmware turns any other
            // small positive code into RESPONSE_UNKNOWN_ERROR.
            if (responseKeyWord == FINISH)
            {
                CommonLog.i("[McuDevice] FINISH");
                return true;
            }
        }
    }

    private void updateProgress()
    {
        CommonLog.i("[McuDevice] total packages: " + mTotalPackageNum + ", sent packages: " + mTotalSendPackages);
    }

    private String parseVersion(byte[] versionByte)
    {
        // Each byte from index 2 to 17 goes through Integer.toHexString on its signed value, so
        // (byte)0x90 prints as ffffff90. The returned text orders bytes 3, 2 and 4.
        String versions[] = new String[64];
        for (int i = 0; i < 16; i++)
        {
            versions[i] = Integer.toHexString(versionByte[i + 2]);
        }
        CommonLog.i("[McuDevice] version=" + versions[0] + "::" + versions[1] + "::" + versions[2] + "::" + versions[3] + "::" + versions[4] + "::" + versions[5] + "::" + versions[6] + "::" + versions[7] + "::" + versions[8]);
        return "BootloaderVersion：" + versions[1] + "." + versions[0] + "." + versions[2];
    }

    private String parseChecksum(byte[] checksumByte)
    {
        // Bytes 5 to 8 are printed highest index first. For example, 0x78, 0x56, 0x34, 0x12 at
        // indexes 5 to 8 give CheckSum:0x12345678.
        String checksums[] = new String[64];
        for (int i = 0; i < 16; i++)
        {
            checksums[i] = bytes2HexString(checksumByte[i]);
        }
        return "CheckSum:0x" + checksums[8] + checksums[7] + checksums[6] + checksums[5];
    }

    private String bytes2HexString(byte b)
    {
        // Masking with 0xFF drops sign extension, so (byte)0xF0 gives F0 rather than fffffff0, and
        // a single digit is padded, so 0x0A gives 0A.
        String hex = Integer.toHexString(b & 0xFF);
        if (hex.length() == 1)
        {
            hex = '0' + hex;
        }
        return hex.toUpperCase();
    }

    private byte[] readNextPackage(int sendNum, byte[] buffer)
    {
        byte[] sendBuff = new byte[HID_BUF_LEN];
        if (buffer != null)
        {
            // A full slice is copied while more data follows it; otherwise only the remainder is
            // copied and the rest stays zero. With 130 bytes, index 2 copies 2 bytes from offset
            // 128. An index whose offset lies past the end gives a negative length,
            // System.arraycopy throws, and start() catches it.
            if ((sendNum + 1) * HID_BUF_LEN < buffer.length)
            {
                System.arraycopy(buffer, sendNum * HID_BUF_LEN, sendBuff, 0, HID_BUF_LEN);
            }
            else
            {
                System.arraycopy(buffer, sendNum * HID_BUF_LEN, sendBuff, 0, buffer.length - sendNum * HID_BUF_LEN);
            }
        }
        return sendBuff;
    }

    private byte[] receiveData()
    {
        byte[] received = UsbUtils.receiveData(mConnection, mIn, HID_BUF_LEN);

        // The counter is never reset. From the third null read onward, counted over the helper's
        // lifetime, a frame carrying RESPONSE_RECEIVED_ERROR is returned instead of null; either
        // result ends upgrade() with false.
        if (received == null)
        {
            CommonLog.e("Received no data!");
            mTotalReceivePackagesErrors++;
            if (mTotalReceivePackagesErrors >= 3)
            {
                CommonLog.e("Receive data failed.");
                received = new byte[HID_BUF_LEN];
                received[ACK_INDEX] = RESPONSE_RECEIVED_ERROR;
            }
        }
        return received;
    }

    private int sendData(byte[] buffer)
    {
        return UsbUtils.sendData(mConnection, mOut, buffer, buffer.length);
    }

    private byte[] getRunBLBytes()
    {
        byte[] sendBuff = new byte[HID_BUF_LEN];
        sendBuff[0] = BL_RUN_BL;
        return sendBuff;
    }

    private byte[] getFwUpdFinish()
    {
        byte[] sendBuff = new byte[HID_BUF_LEN];
        sendBuff[0] = BL_UPD_FLAG_SET_OK;
        return sendBuff;
    }

    /**
     * Performs one step keyed on status byte 1 of the previous reply. Each branch either stores a
     * newly read frame in mRecvBuf or marks the current one, which is the same array upgrade()
     * passed in. The exception is FINISH, which only moves the counter.
     */
    private void downloadFirmware(byte[] receivedBuffer)
    {
        if (receivedBuffer == null)
        {
            sendData(readNextPackage(mTotalSendPackages, mBinBuf));
            mRecvBuf = receiveData();
            return;
        }
        switch (receivedBuffer[ACK_INDEX])
        {
            case GET_NEXT:
                mIsUpgrading = true;
                int write = sendData(readNextPackage(mTotalSendPackages, mBinBuf));
                if (write == -1)
                {
                    CommonLog.e("[McuDevice] send data failed, sent packages: " + mTotalSendPackages);
                    // On a failed write the counter is reset and the current reply is marked
                    // RESPONSE_UNKNOWN_ERROR, so upgrade() stops.
                    mTotalSendPackages = 0;
                    mRecvBuf[ACK_INDEX] = RESPONSE_UNKNOWN_ERROR;
                    break;
                }

                CommonLog.d("[McuDevice] sent packages: " + mTotalSendPackages);
                mRecvBuf = receiveData();
                mTotalSendPackages++;
                break;
            case FINISH:
                CommonLog.i("[McuDevice] [Finished] sent packages: " + mTotalSendPackages);
                mTotalSendPackages = mTotalPackageNum + 1;
                break;
            case VERSION:
                CommonLog.i("[McuDevice] [Get Version] sent packages: " + mTotalSendPackages);
                // The VERSION reply starts the transfer with slice 0, because upgrade() reset the
                // counter; the write count is not checked on this branch.
                sendData(readNextPackage(mTotalSendPackages, mBinBuf));
                mRecvBuf = receiveData();
                mTotalSendPackages++;
                break;
            case NACK:
                if (!mIsUpgrading)
                {
                    CommonLog.e("[McuDevice] [Empty Reply] failed to connect to the device, please power off and restart the system.");
                    // mRecvBuf is the array being examined here, so marking it makes upgrade()
                    // return false on its next check.
                    mRecvBuf[ACK_INDEX] = RESPONSE_NACK_ERROR;
                    break;
                }
                CommonLog.i("[McuDevice] [Empty Reply] sent packages: " + mTotalSendPackages);
                // Steps back to the last package sent, index count minus one, resends it and
                // counts it again once its reply has been read.
                mTotalSendPackages--;

                sendData(readNextPackage(mTotalSendPackages, mBinBuf));
                mRecvBuf = receiveData();
                mTotalSendPackages++;
                break;
            case NEW_ANSWER:
                CommonLog.i("[McuDevice] [Completed] sent packages: " + mTotalSendPackages);
                if (receivedBuffer[3] == BL_UPD_FLAG_SET_RE && receivedBuffer[6] == BL_UPD_FLAG_SET_OK && receivedBuffer[7] == BL_UPD_FLAG_SET_NO_NEED)
                {
                    UsbUtils.sendData(mConnection, mOut, getRunBLBytes(), HID_BUF_LEN);
                }
                else if (receivedBuffer[3] == BL_UPD_FLAG_GET_RE && receivedBuffer[7] == BL_UPD_FLAG_SET_OK)
                {
                    UsbUtils.sendData(mConnection, mOut, getFwUpdFinish(), HID_BUF_LEN);
                }
                mRecvBuf = receiveData();
                break;
            default:
                CommonLog.i("[McuDevice] [Error] value: " + mRecvBuf[ACK_INDEX] + ", sent packages: " + mTotalSendPackages);
                // An unhandled reply ends the upgrade with UNKNOWN_ERROR.
                mRecvBuf[ACK_INDEX] = RESPONSE_UNKNOWN_ERROR;
        }
    }
}
