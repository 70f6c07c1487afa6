/*
 * Describes one control transfer to the device's interface: write packets carry the caller's own
 * array, read packets carry a zeroed array of the wanted length that the transfer fills in place.
 * The request type and request code follow from the direction alone.
 */
package com.obvenia.upgrade.device.usb;

import java.util.Locale;

public class UsbSetupPacket {

    private boolean mIsWrite;

    private int mValue;
    private byte[] mData;

    public static UsbSetupPacket write(int value, byte[] data) {
        UsbSetupPacket packet = new UsbSetupPacket();

        packet.mIsWrite = true;
        packet.mValue = value;
        packet.mData = data;

        return packet;
    }

    public static UsbSetupPacket read(int value, int length) {
        UsbSetupPacket packet = new UsbSetupPacket();

        packet.mIsWrite = false;
        packet.mValue = value;
        packet.mData = new byte[length];

        return packet;
    }

    public boolean isWrite() {
        return mIsWrite;
    }

    public int getRequestType() {
        // The two request types differ only in bit 7, which marks a device-to-host transfer.
        return mIsWrite ? 0x21 : 0xA1;
    }

    public int getRequest() {
        return mIsWrite ? 0x09 : 0x01;
    }

    public int getValue() {
        return mValue;
    }

    public byte[] getData() {
        return mData;
    }

    public int getLength() {
        return mData.length;
    }

    @Override
    public String toString() {
        // Renders the eight setup bytes low byte first with the index fixed at zero, e.g. value
        // 0x0200 and a 300-byte buffer give 0x00 0x02 and 0x2C 0x01.
        return String.format(Locale.getDefault(), "[CTL] 0x%02X 0x%02X 0x%02X 0x%02X 0x00 0x00 0x%02X 0x%02X \n" +
                "[OUT] %s",
                getRequestType(),
                getRequest(),
                (mValue & 0xFF),
                (mValue & 0xFF00) >> 8,
                (mData.length & 0xFF),
                (mData.length & 0xFF00) >> 8,
                getStringFromByteArray(mData));
    }

    private String getStringFromByteArray(byte[] data) {
        StringBuilder builder = new StringBuilder();

        for (byte b : data) {
            String hex = Integer.toHexString(b & 0xFF);

            builder.append("0x");

            if (hex.length() == 1) {
                builder.append("0");
            }

            builder.append(hex).append(" ");
        }

        // Uppercasing also turns each prefix into "0X", so byte 0x0A prints as "0X0A ".
        return builder.toString().toUpperCase();
    }
}
