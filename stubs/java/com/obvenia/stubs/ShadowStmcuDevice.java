package com.obvenia.stubs;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.obvenia.firmware.StmcuDevice;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the vendor's native library stmcuspi_jni (the SPI link to the MCU): nothing is
 * loaded, and each command goes to the attached MCU stand-in. With no MCU attached it answers -1.
 */
@Implements(StmcuDevice.class)
public class ShadowStmcuDevice {

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static int native_send(byte cmd, byte item, byte len, byte[] data) {
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            UsbStandIn standIn = UsbStandIn.of(device);
            if (standIn instanceof McuStandIn) {
                return ((McuStandIn) standIn).spiCommand(cmd, item);
            }
        }
        return -1;
    }
}
