package com.obvenia.upgrade.device.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.obvenia.upgrade.device.utils.UsbUtils;
import com.obvenia.upgrade.utils.CommonLog;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One connection to a device's first HID interface; connectDevice must succeed before any
 * transfer, and close makes it usable in try-with-resources.
 */
public class UsbDeviceWrapper implements Closeable {

    private static final int COMMAND_LENGTH = 64;

    private UsbHelper mUsbHelper;

    private UsbDevice mUsbDevice;
    private UsbDeviceConnection mConnection;
    private UsbInterface mInterface;
    private UsbEndpoint mOutPoint;
    private UsbEndpoint mInPoint;

    public UsbDeviceWrapper(UsbManager usbManager, UsbDevice usbDevice) {
        mUsbHelper = new UsbHelper(usbManager);
        mUsbDevice = usbDevice;
    }

    /**
     * Returns the filled buffer for read packets, null for write packets and an empty array if the
     * transfer fails.
     */
    public byte[] control(UsbSetupPacket packet) {
        byte[] result;
        try {
            result = UsbUtils.sendControl(mConnection, packet);
        } catch (IOException e) {
            result = new byte[0];
            CommonLog.e(e);
        }
        return result;
    }

    public byte[] bulkTransfer(byte[] data){
        UsbUtils.sendData(mConnection,mOutPoint,data,data.length);
        // The reply is read with the same length as the request; null if nothing arrived.
        return UsbUtils.receiveData(mConnection,mInPoint,data.length);
    }

    public boolean bulkTransferWithoutReceive(byte[] data){
        return UsbUtils.sendData(mConnection,mOutPoint,data,data.length) > 0;
    }

    public ByteBuffer writeAndReadOnce(ByteBuffer byteBuffer) {
        // The write waits at most 5000 ms; the read then waits at most 3000 ms and may return
        // null.
        write(byteBuffer, 5000);
        return readOnce();
    }

    public int write(ByteBuffer byteBuffer, int timeout) {
        return mUsbHelper.writeData(mConnection, mOutPoint, byteBuffer, timeout);
    }

    public ByteBuffer readOnce() {
        return mUsbHelper.readOnce(mConnection, mInPoint, COMMAND_LENGTH);
    }

    /**
     * Without permission the connection stays null and this returns false; the interface is
     * claimed with force, and a failed claim closes the connection and returns false.
     */
    public boolean connectDevice() {
        //获取接口和Endpoint
        mInterface = mUsbHelper.getInterface(mUsbDevice);
        mOutPoint = mUsbHelper.getOutEndPoint(mInterface);
        mInPoint = mUsbHelper.getInEndPoint(mInterface);

        //打开Device
        mConnection = mUsbHelper.openDevice(mUsbDevice);

        //锁住接口
        if (!mUsbHelper.lockInterface(mConnection, mInterface)) {
            disConnectDevice();
        }

        return isConnected();
    }

    public void disConnectDevice() {
        mUsbHelper.unLockInterface(mConnection, mInterface);
        mUsbHelper.closeDevice(mConnection);

        mConnection = null;
        mInterface = null;
        mInPoint = null;
        mOutPoint = null;
    }


    public boolean isConnected() {
        return mUsbDevice != null && mInterface != null && mConnection != null;
    }

    @Override
    public void close() {
        disConnectDevice();
    }

}
