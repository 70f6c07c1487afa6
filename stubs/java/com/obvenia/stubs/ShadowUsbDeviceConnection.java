package com.obvenia.stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the USB host stack under Robolectric: hands every transfer on a connection to the
 * UsbStandIn of the connection's device, and tells it which connections claimed its interface and
 * are not closed. A device with no stand-in answers -1, as a gone one would.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowUsbDeviceConnection {
    @RealObject
    private UsbDeviceConnection mRealConnection;

    private UsbStandIn standIn() {
        UsbDevice device = ReflectionHelpers.getField(mRealConnection, "mDevice");
        return device == null ? null : UsbStandIn.of(device);
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        UsbStandIn standIn = standIn();
        if (standIn != null) {
            standIn.setConnectionOpen(mRealConnection, true);
        }
        return true;
    }

    @Implementation
    protected void close() {
        UsbStandIn standIn = standIn();
        if (standIn != null) {
            standIn.setConnectionOpen(mRealConnection, false);
        }
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return true;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        UsbStandIn standIn = standIn();
        if (standIn == null) {
            return -1;
        }
        return standIn.bulkTransfer(endpoint.getDirection() == UsbConstants.USB_DIR_OUT, buffer,
                length);
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index,
                                  byte[] buffer, int length, int timeout) {
        UsbStandIn standIn = standIn();
        if (standIn == null) {
            return -1;
        }
        return standIn.controlTransfer(requestType, request, value, buffer, length);
    }
}
