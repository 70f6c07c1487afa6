/*
 * Static USB helpers that work on a caller-supplied connection: interrupt-endpoint lookup on the
 * first HID interface, bulk sends and receives with a 5000 ms timeout, and control transfers built
 * from a UsbSetupPacket with a 1000 ms timeout. getInterface, the endpoint lookups, lockUsb and
 * unLockUsb dereference the device, interface or connection directly, so these must be non-null.
 * Transfers are logged in hex as they run.
 */
package com.obvenia.upgrade.device.utils;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.obvenia.upgrade.device.usb.UsbSetupPacket;
import com.obvenia.upgrade.utils.CommonLog;

import java.io.IOException;
import java.util.Arrays;

public class UsbUtils {

    private static final int TIME_OUT = 5000;

    public static byte[] receiveData(UsbDeviceConnection connection, UsbEndpoint endpoint, int length) {
        byte[] result = null;

        // A null endpoint throws here.
        if (endpoint.getDirection() != UsbConstants.USB_DIR_IN) {
            CommonLog.e("receiveData error " + endpoint.getDirection());
        } else {
            byte[] data = new byte[length];
            // The transfer may return fewer bytes than asked; the whole array, padded with zeros,
            // is still returned.
            int len = connection.bulkTransfer(endpoint, data, data.length, TIME_OUT);

            // Zero bytes counts as a failure here and gives null, unlike UsbHelper.readOnce, which
            // accepts it.
            if (len > 0) {
                CommonLog.d("[R] " + ByteUtils.byteArrayToString(data));
                result = data;
            } else {
                CommonLog.e("Receiving data error");
            }
        }
        return result;
    }

    public static int sendData(UsbDeviceConnection connection, UsbEndpoint epOut, byte[] data, int length) {
        int len = -1;

        // Either endpoint problem is logged and returned as -1 without touching the connection.
        if (epOut == null) {
            CommonLog.e("epOut == null");
        } else if (epOut.getDirection() != UsbConstants.USB_DIR_OUT) {
            CommonLog.e("" + epOut.getDirection());
        } else {
            CommonLog.d("[S] " + ByteUtils.byteArrayToString(data));
            // length, not data.length, sets how many bytes go out, so it must not exceed the array
            // size.
            len = connection.bulkTransfer(epOut, data, length, TIME_OUT);

            if (len <= 0) {
                CommonLog.e("send data error");
            }
        }

        return len;
    }

    public static byte[] sendControl(UsbDeviceConnection connection, UsbSetupPacket packet) throws IOException {
        CommonLog.d(packet + "");

        byte[] result = null;
        // wIndex is fixed at 0 and wLength is the packet buffer's full size, so a read of 64 bytes
        // asks for exactly 64.
        int ret = connection.controlTransfer(packet.getRequestType(),
                packet.getRequest(),
                packet.getValue(),
                0,
                packet.getData(),
                packet.getLength(),
                1000);

        // A negative result is a failed transfer, reported as an IOException.
        if (ret < 0) {
            CommonLog.e("SendControl error! return: " + ret);
            throw new IOException("SendControl error! return: " + ret);
        }

        // Reads return the packet's own array, now filled by the transfer; writes return null.
        // UsbDeviceWrapper.control relies on this to tell them apart, and turns the IOException
        // into an empty array.
        if (!packet.isWrite()) {
            CommonLog.d("[IN] " + Arrays.toString(packet.getData()));
            result = packet.getData();
        }

        return result;
    }

    public static UsbDeviceConnection openDevice(UsbManager usbManager, UsbDevice usbDevice) {
        UsbDeviceConnection usbDeviceConnection = null;

        if (usbDevice != null) {
            // Returns null both for a null device and when permission has not been granted; no
            // permission request is made.
            if (usbManager.hasPermission(usbDevice)) {
                usbDeviceConnection = usbManager.openDevice(usbDevice);
            }
        }

        return usbDeviceConnection;
    }

    public static UsbInterface getInterface(UsbDevice usbDevice) {
        UsbInterface usbInterface = null;

        int interfaceCount = usbDevice.getInterfaceCount();
        CommonLog.d("getInterface  interfaceCount = " + interfaceCount);
        for (int i = 0; i < interfaceCount; i++) {
            UsbInterface intf = usbDevice.getInterface(i);
            // The first HID-class interface wins; null comes back when the device has none.
            if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_HID) {

                usbInterface = intf;
                break;
            }
        }

        return usbInterface;
    }


    public static UsbEndpoint getInEndpoint(UsbInterface usbInterface) {
        UsbEndpoint usbEndPoint = null;

        int endpointCount = usbInterface.getEndpointCount();
        CommonLog.d("getInEndpoint  interface count = " + endpointCount);
        for (int i = 0; i < endpointCount; i++) {
            UsbEndpoint endPoint = usbInterface.getEndpoint(i);
            // Only an interrupt endpoint pointing in qualifies; the first match is returned, or
            // null.
            if (endPoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT){
                if (endPoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    usbEndPoint = endPoint;
                    break;
                }
            }
        }

        return usbEndPoint;
    }


    public static boolean lockUsb(UsbInterface usbInterface, UsbDeviceConnection connection) {
        // Passing true forces any kernel driver off the interface before claiming it.
        return connection.claimInterface(usbInterface, true);
    }


    public static boolean unLockUsb(UsbInterface usbInterface, UsbDeviceConnection connection) {
        return connection.releaseInterface(usbInterface);
    }

    public static UsbEndpoint getOutEndpoint(UsbInterface usbInterface) {
        UsbEndpoint usbEndPoint = null;

        int endpointCount = usbInterface.getEndpointCount();
        CommonLog.d("getoutEndpoint  interface count = " + endpointCount);
        for (int i = 0; i < endpointCount; i++) {
            UsbEndpoint endPoint = usbInterface.getEndpoint(i);
            if (endPoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                if (endPoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    usbEndPoint = endPoint;
                    break;
                }
            }
        }
        return usbEndPoint;
    }
}
