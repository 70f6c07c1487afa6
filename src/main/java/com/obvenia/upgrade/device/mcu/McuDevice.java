/*
 * Updates the MCU firmware. enterBootLoader repeatedly sends a switch command, including a native
 * StmcuDevice call. It then confirms the bootloader is running by requesting its version over USB.
 * upgrade reads the image from disk and passes it to UpgradeHelper together with the bootloader
 * device. Each version probe opens its own connection and closes it before returning.
 */
package com.obvenia.upgrade.device.mcu;

import android.hardware.usb.UsbDevice;

import com.obvenia.firmware.StmcuDevice;
import com.obvenia.upgrade.config.VidPidConfigs;
import com.obvenia.upgrade.device.base.BaseHidDevice;
import com.obvenia.upgrade.device.usb.UsbDeviceWrapper;
import com.obvenia.upgrade.utils.CommonLog;
import com.obvenia.upgrade.utils.CommonUtils;
import com.obvenia.upgrade.utils.FileUtil;
import com.obvenia.upgrade.utils.UsbManagerHolder;

public class McuDevice extends BaseHidDevice {
    private static final String COMMAND_SWITCH_MCU_TOUCH_TO_SOC = "";

    private static final int HID_BUF_LEN = 64;
    private static final int ACK_INDEX = 1;
    private static final byte RESPONSE_UNKNOWN_ERROR = -1;

    public McuDevice() {
        super(VidPidConfigs.MCU_VID, VidPidConfigs.MCU_PID,
                VidPidConfigs.MCU_BOOT_LOADER_VID, VidPidConfigs.MCU_BOOT_LOADER_PID);
    }

    @Override
    public void enterBootLoader() {
        CommonLog.i("[McuDevice] send command to enter bootloader mode.");
        // The command pair is sent ten times without checking results; only the version probe
        // below decides whether the switch worked.
        for (int i = 0; i < 10; i++) {
            CommonUtils.executeCommand(COMMAND_SWITCH_MCU_TOUCH_TO_SOC);
            StmcuDevice.native_send((byte) 0x00, (byte) 0x12, (byte) 0x00, new byte[]{0x00});
        }
        waitingToEnterBootloader();

        // Makes up to five probes, 500 ms apart. If all fail, the method still returns normally,
        // so callers rely on later lookups of the bootloader device.
        for (int i = 0; i < 5; i++) {
            boolean found = getBootloaderVersion();
            if (found) {
                CommonLog.i("[McuDevice] get bootloader version succeeded.");
                break;
            }
            CommonLog.i("[McuDevice] get bootloader version failed(" + i + ")");
            CommonUtils.safeSleep(500);
        }
    }

    @Override
    public boolean upgrade(String file) {
        boolean upgraded = false;
        if (!FileUtil.isFileExist(file)) {
            CommonLog.e("[McuDevice] upgrade failed because upgrade file does not exist.");
            return upgraded;
        }

        byte[] binBuffer = FileUtil.readBin(file);
        if (binBuffer.length == 0) {
            CommonLog.e("[McuDevice] upgrade failed because binBuffer length is 0.");
            return upgraded;
        }

        UsbDevice usbDevice = getBootLoaderDevice();
        if (usbDevice == null) {
            CommonLog.e("[McuDevice] cannot find bootloader UsbDevice when upgrade.");
            return upgraded;
        }

        // The wait for bootloader exit runs whether or not the transfer succeeded.
        upgraded = new UpgradeHelper(usbDevice, binBuffer).start();
        waitingToExitBootloader();
        return upgraded;
    }

    private boolean getBootloaderVersion() {
        UsbDevice usbDevice = getBootLoaderDevice();
        if (usbDevice == null) {
            return false;
        }

        UsbDeviceWrapper usbDeviceWrapper = new UsbDeviceWrapper(UsbManagerHolder.i().getUsbManager(), usbDevice);
        boolean connected = usbDeviceWrapper.connectDevice();
        if (!connected) {
            return false;
        }

        byte[] result = getBootloaderVersion(usbDeviceWrapper);
        usbDeviceWrapper.disConnectDevice();
        // A reply counts as success when it is present and its byte at ACK_INDEX is not -1.
        return result != null && result[ACK_INDEX] != RESPONSE_UNKNOWN_ERROR;
    }

    /**
     * Builds a zero-filled 64-byte request with the report ID in byte 0 and the version command in
     * byte 1, and returns whatever the bulk transfer reads back.
     */
    private byte[] getBootloaderVersion(UsbDeviceWrapper usbDeviceWrapper) {
        byte[] sendBuff = new byte[HID_BUF_LEN];
        sendBuff[0] = CommandConstant.BL_REPORT_ID;
        sendBuff[1] = CommandConstant.CMD_VERSION_PAUSE;
        return usbDeviceWrapper.bulkTransfer(sendBuff);
    }
}
