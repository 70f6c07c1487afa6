package com.obvenia.stubs;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for one of the board's USB HID devices (no device is rebuilt): it is attached to
 * Robolectric's UsbManager with permission, under its normal ids or, after a mode switch, under its
 * bootloader ids. Each has one HID interface with an interrupt IN and an interrupt OUT endpoint.
 * ShadowUsbDeviceConnection hands it the code's transfers; every reply is computed from what the
 * code sent, and the stand-in keeps the image that it was flashed with.
 */
public abstract class UsbStandIn {
    private static final Map<String, UsbStandIn> BY_DEVICE_NAME = new HashMap<>();
    private static int sDeviceCount = 0;

    protected final String mName;
    private final UsbDevice mNormalDevice;
    private final UsbDevice mBootLoaderDevice;
    private boolean mInBootLoader;
    /** The first flash fails, as an interrupted upgrade would, and leaves it in its bootloader. */
    protected boolean mFailNextFlash;
    protected byte[] mImage = new byte[0];
    private final ArrayDeque<byte[]> mReplies = new ArrayDeque<>();
    /** Connections that claimed its interface and are not closed yet. */
    private final Set<Object> mOpenConnections =
            Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());

    protected UsbStandIn(String name, int vendorId, int productId,
                         int bootLoaderVendorId, int bootLoaderProductId) {
        mName = name;
        mNormalDevice = newDevice(vendorId, productId);
        mBootLoaderDevice = newDevice(bootLoaderVendorId, bootLoaderProductId);
        synchronized (BY_DEVICE_NAME) {
            BY_DEVICE_NAME.put(mNormalDevice.getDeviceName(), this);
            BY_DEVICE_NAME.put(mBootLoaderDevice.getDeviceName(), this);
        }
    }

    public static UsbStandIn of(UsbDevice device) {
        synchronized (BY_DEVICE_NAME) {
            return BY_DEVICE_NAME.get(device.getDeviceName());
        }
    }

    public String getName() {
        return mName;
    }

    public synchronized byte[] getImage() {
        return mImage.clone();
    }

    public synchronized boolean isInBootLoader() {
        return mInBootLoader;
    }

    public synchronized int getOpenConnections() {
        return mOpenConnections.size();
    }

    synchronized void setConnectionOpen(Object connection, boolean open) {
        if (open) {
            mOpenConnections.add(connection);
        } else {
            mOpenConnections.remove(connection);
        }
    }

    public UsbStandIn failingFirstFlash() {
        mFailNextFlash = true;
        return this;
    }

    /** Attaches it in normal mode, with permission. */
    public UsbStandIn attach() {
        usbManager().addOrUpdateUsbDevice(mNormalDevice, true);
        return this;
    }

    /** Re-attaches the device under the ids of the other mode. */
    protected void setBootLoader(boolean inBootLoader) {
        mInBootLoader = inBootLoader;
        mReplies.clear();
        usbManager().removeUsbDevice(inBootLoader ? mNormalDevice : mBootLoaderDevice);
        usbManager().addOrUpdateUsbDevice(inBootLoader ? mBootLoaderDevice : mNormalDevice, true);
    }

    /** An interrupt OUT report. */
    protected abstract void onReport(byte[] data);

    protected int onControl(int requestType, int request, int value, byte[] buffer, int length) {
        return -1;
    }

    protected void reply(byte[] report) {
        mReplies.add(report);
    }

    synchronized int bulkTransfer(boolean out, byte[] buffer, int length) {
        if (out) {
            onReport(Arrays.copyOf(buffer, length));
            return length;
        }
        byte[] report = mReplies.poll();
        if (report == null) {
            return -1;
        }
        int count = Math.min(length, report.length);
        System.arraycopy(report, 0, buffer, 0, count);
        return count;
    }

    synchronized int controlTransfer(int requestType, int request, int value, byte[] buffer,
                                     int length) {
        return onControl(requestType, request, value, buffer, length);
    }

    protected static int littleEndian16(byte[] data, int offset) {
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8;
    }

    protected static boolean startsWith(byte[] data, byte... prefix) {
        return data.length >= prefix.length
                && Arrays.equals(Arrays.copyOf(data, prefix.length), prefix);
    }

    private static org.robolectric.shadows.ShadowUsbManager usbManager() {
        return shadowOf((UsbManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.USB_SERVICE));
    }

    private static UsbDevice newDevice(int vendorId, int productId) {
        UsbInterface hid = new UsbInterface(0, 0, "HID", UsbConstants.USB_CLASS_HID, 0, 0);
        hid.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1)});
        UsbConfiguration configuration = new UsbConfiguration(1, "HID", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{hid});
        String deviceName;
        synchronized (BY_DEVICE_NAME) {
            deviceName = "/dev/bus/usb/001/" + String.format("%03d", ++sDeviceCount);
        }
        return new UsbDevice.Builder(deviceName, vendorId, productId, 0, 0, 0,
                "stand-in", String.format("%04x:%04x", vendorId, productId), "1.0",
                new UsbConfiguration[]{configuration}, "0", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
    }

}
