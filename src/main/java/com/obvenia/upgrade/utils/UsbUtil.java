/*
 * Static helpers over a UsbManager's attached-device map. One copies the devices into a list, one
 * formats them as a text report, and two overloads test a device against a vendor id and either an
 * exact product id or a product id range. A null manager logs an error and yields an empty list or
 * empty string instead of throwing.
 */
package com.obvenia.upgrade.utils;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Range;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @className: UsbUtil
 * @description:
 * 1.Usb utils.
 */

public class UsbUtil {

    private UsbUtil() {}

    /**
     * Returns a new list in the map's iteration order, which a HashMap does not fix; the map keys
     * are dropped.
     */
    public static List<UsbDevice> getDevices(UsbManager usbManager) {
        List<UsbDevice> devices;

        if (usbManager == null) {
            CommonLog.e("[UsbUtil] UsbManager is null when getDevices.");
            devices = new ArrayList<>();
        } else {
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            devices = new ArrayList<>();
            for (Map.Entry<String, UsbDevice> entry : deviceList.entrySet()) {
                devices.add(entry.getValue());
            }
        }

        return devices;
    }

    public static String getDevicesInfo(UsbManager usbManager) {
        String infos;

        if (usbManager == null) {
            CommonLog.e("[UsbUtil] UsbManager is null when getDevicesInfo.");
            infos = "";
        } else {
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            StringBuilder builder = new StringBuilder();
            for (Map.Entry<String, UsbDevice> entry : deviceList.entrySet()) {
                UsbDevice value = entry.getValue();
                // Builds one line per device; %02X pads to at least two hex digits, so vendor 5,
                // product 0x2B2 and key "k" give "[vid] 0x05 [pid] 0x2B2 [k] name". A null product
                // name is appended as "null".
                builder.append("[vid] ").append(String.format("0x%02X", value.getVendorId()))
                        .append(" [pid] ").append(String.format("0x%02X [", value.getProductId()))
                        .append(entry.getKey())
                        .append("] ")
                        .append(value.getProductName())
                        .append("\n");
            }
            infos = builder.toString();
        }

        return infos;
    }

    public static boolean isTargetDevice(UsbDevice device, int vid, int pid) {
        return device != null && device.getVendorId() == vid && device.getProductId() == pid;
    }

    public static boolean isTargetDevice(UsbDevice device, int vid, Range<Integer> pids) {
        // Range.contains is inclusive at both ends, so a range of 0x10 to 0x1F accepts both 0x10
        // and 0x1F.
        return device != null && pids != null && device.getVendorId() == vid && pids.contains(device.getProductId());
    }
}
