/*
 * Wraps UsbManager to open a HID device and exchange fixed-size packets over its interrupt
 * endpoints. The expected order is getInterface, then the two endpoint lookups, openDevice,
 * lockInterface, any writes and reads, then unLockInterface and closeDevice; UsbDeviceWrapper
 * drives this sequence. The lookups and openDevice return null when nothing matches, and lock and
 * unlock return false on null input, so a missing step shows up as null or false rather than an
 * exception.
 */
package com.obvenia.upgrade.device.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.obvenia.upgrade.device.utils.ByteUtils;
import com.obvenia.upgrade.utils.CommonLog;

import java.nio.ByteBuffer;

public class UsbHelper {

    private static final int USB_TIME_OUT = 3000;

    private UsbManager mUsbManager;

    public UsbHelper(UsbManager usbManager) {
        this.mUsbManager = usbManager;
    }

    public UsbDeviceConnection openDevice(UsbDevice usbDevice) {
        UsbDeviceConnection usbDeviceConnection = null;

        // Without permission no connection is opened and null comes back; this method does not ask
        // for permission.
        if (usbDevice != null && mUsbManager.hasPermission(usbDevice)) {
            usbDeviceConnection = mUsbManager.openDevice(usbDevice);
        }

        return usbDeviceConnection;
    }

    public int writeData(UsbDeviceConnection connection, UsbEndpoint outPoint, ByteBuffer byteBuffer, int timeout) {
        int length = -1;

        // A missing or wrong-direction endpoint is logged and reported as -1; with a valid
        // endpoint the connection must be non-null.
        if (outPoint == null || outPoint.getDirection() != UsbConstants.USB_DIR_OUT) {
            CommonLog.e("out point error when writeData: " + ByteUtils.getStringFromByteArray(byteBuffer.array()));
        } else {
            CommonLog.d("send data: " + ByteUtils.getStringFromByteBuffer(byteBuffer));
            // The whole backing array is sent, ignoring the buffer's position, so a command with
            // three bytes put still goes out as 64 bytes, the rest zero.
            byte[] data = byteBuffer.array();

            length = connection.bulkTransfer(outPoint, data, data.length, timeout);
        }

        return length;
    }

    public ByteBuffer readOnce(UsbDeviceConnection connection, UsbEndpoint inPoint, int length) {
        ByteBuffer result = null;

        if (inPoint == null || inPoint.getDirection() != UsbConstants.USB_DIR_IN) {
            CommonLog.e("in point error when readOnce");
        } else {
            byte[] data = new byte[length];
            int len = connection.bulkTransfer(inPoint, data, data.length, USB_TIME_OUT);

            CommonLog.d("receive data: " + ByteUtils.getStringFromByteArray(data));

            // A zero-length read counts as success here and yields an all-zero buffer; only a
            // negative result gives null. The returned buffer is not flipped, so its position sits
            // at the end.
            if (len >= 0) {
                result = ByteBuffer.allocate(length).put(data);
            }
        }

        return result;
    }

    public UsbInterface getInterface(UsbDevice usbDevice) {
        UsbInterface result = null;

        if (usbDevice != null) {
            for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
                UsbInterface usbInterface = usbDevice.getInterface(i);
                // Only the first HID-class interface is used; a device with none yields null.
                if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_HID) {
                    result = usbInterface;
                    break;
                }
            }
        }

        return result;
    }

    public UsbEndpoint getOutEndPoint(UsbInterface usbInterface) {
        return getEndPoint(usbInterface, UsbConstants.USB_DIR_OUT);
    }

    public UsbEndpoint getInEndPoint(UsbInterface usbInterface) {
        return getEndPoint(usbInterface, UsbConstants.USB_DIR_IN);
    }

    public boolean lockInterface(UsbDeviceConnection connection, UsbInterface usbInterface) {
        boolean result = false;

        if (connection != null && usbInterface != null) {
            // Passing true forces any kernel driver off the interface before claiming it.
            result = connection.claimInterface(usbInterface, true);
        }

        return result;
    }

    public boolean unLockInterface(UsbDeviceConnection connection, UsbInterface usbInterface) {
        boolean result = false;

        if (connection != null && usbInterface != null) {
            result = connection.releaseInterface(usbInterface);
        }

        return result;
    }

    public void closeDevice(UsbDeviceConnection connection) {
        if (connection != null) {
            connection.close();
        }

    }

    private UsbEndpoint getEndPoint(UsbInterface usbInterface, int direction) {
        UsbEndpoint result = null;

        if (usbInterface != null) {
            for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                UsbEndpoint usbEndPoint = usbInterface.getEndpoint(i);
                // Only interrupt-type endpoints qualify, and the first one in the wanted direction
                // wins.
                if (usbEndPoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT
                        && usbEndPoint.getDirection() == direction) {

                    result = usbEndPoint;
                    break;
                }
            }
        }

        return result;
    }

}
