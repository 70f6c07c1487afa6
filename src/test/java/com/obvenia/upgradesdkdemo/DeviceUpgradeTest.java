package com.obvenia.upgradesdkdemo;

import com.obvenia.stubs.EmrStandIn;
import com.obvenia.stubs.FctTouchStandIn;
import com.obvenia.stubs.HxTouchStandIn;
import com.obvenia.stubs.McuStandIn;
import com.obvenia.stubs.UsbStandIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemProperties;

import java.nio.charset.StandardCharsets;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DeviceUpgradeTest extends AppTestBase {
    private static final String BROADCAST = "broadcast com.obvenia.action.FIRMWARE_UPDATED"
            + " firmware_name=";

    /**
     * Random is seeded with the size, so the same size always gives the same bytes and a failing
     * case repeats exactly.
     */
    static byte[] firmware(int size) {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        return data;
    }

    /** Intel HEX of the data, 16 bytes a record, with an extended-address record first. */
    static byte[] intelHex(byte[] data) {
        StringBuilder text = new StringBuilder(":020000040000FA\n");
        for (int offset = 0; offset < data.length; offset += 16) {
            // The last record holds the remainder: 2500 bytes give 156 full records and one of 4.
            int count = Math.min(16, data.length - offset);
            // The checksum is the sum of count, both offset bytes, record type 0 and the data,
            // negated modulo 256; for a 16-byte record at offset 0x0010 the sum starts at 16 + 0 +
            // 16 = 32 before the data is added.
            int sum = count + (offset >> 8) + (offset & 0xFF);
            // The offset fills 4 hex digits, so this form covers data of at most 65536 bytes.
            text.append(String.format(":%02X%04X00", count, offset));
            for (int i = 0; i < count; i++) {
                text.append(String.format("%02X", data[offset + i] & 0xFF));
                sum += data[offset + i] & 0xFF;
            }
            text.append(String.format("%02X\n", -sum & 0xFF));
        }
        text.append(":00000001FF\n");
        return text.toString().getBytes(StandardCharsets.US_ASCII);
    }

    private void upgrade(String button, UsbStandIn standIn, String type, byte[] expectedImage)
            throws Exception {
        standIn.attach();
        startApp();
        mDriver.tap(button);
        assertEquals(type + " upgrade result: SUCCESS", lastHint());
        assertShown(BROADCAST + type);
        assertFalse(standIn.isInBootLoader());
        // The image must match byte for byte, and getOpenConnections must be 0 once the work has
        // ended.
        assertArrayEquals(expectedImage, standIn.getImage());
        assertEquals(0, standIn.getOpenConnections());
    }

    @Test
    public void upgradeEmrFlashesTheHexData() throws Exception {
        byte[] data = firmware(2500);
        place("/sdcard/emr.hex", intelHex(data));
        upgrade("upgrade_emr", new EmrStandIn(), "EMR", data);
    }

    @Test
    public void upgradeTouchUsesTheHxProtocol() throws Exception {
        byte[] data = firmware(4096);
        place("/sdcard/touch.bin", data);
        upgrade("upgrade_touch", new HxTouchStandIn(4096), "TOUCH", data);
    }

    @Test
    public void upgradeTouchUsesTheFctProtocolForAnXTouchVersion() throws Exception {
        ShadowSystemProperties.override("persist.sys.touch.version", "X65G0101");
        // Not a whole number of 57-byte packages nor of 4-byte checksum words.
        byte[] data = firmware(1001);
        place("/sdcard/touch.bin", data);
        upgrade("upgrade_touch", new FctTouchStandIn(), "TOUCH", data);
    }

    @Test
    public void upgradeMcuEntersTheBootloaderOverSpi() throws Exception {
        byte[] data = firmware(4096);
        place("/sdcard/mcu.bin", data);
        upgrade("upgrade_mcu", new McuStandIn(4096), "MCU", data);
    }

    @Test
    public void aDeviceThatFailsMidwayGivesUnknownError() throws Exception {
        place("/sdcard/emr.hex", intelHex(firmware(2500)));
        place("/sdcard/touch.bin", firmware(4096));
        // The EMR stays busy: its status report never says ready.
        EmrStandIn emr = new EmrStandIn() {
            @Override
            protected int onControl(int requestType, int request, int value, byte[] buffer,
                                    int length) {
                int result = super.onControl(requestType, request, value, buffer, length);
                if (requestType == 0xA1 && result == 8) {
                    buffer[4] = 0x01;
                }
                return result;
            }
        };
        // The HX answers its second package with an error.
        HxTouchStandIn hx = new HxTouchStandIn(4096) {
            private int mReplies;

            @Override
            protected void reply(byte[] report) {
                // mReplies counts every reply of this instance, so only the second becomes the
                // error.
                if (++mReplies == 2) {
                    report[1] = 0x0E;
                }
                super.reply(report);
            }
        };
        emr.attach();
        hx.attach();
        startApp();
        // Both parts are tried in one app session, each hint read right after its tap.
        mDriver.tap("upgrade_emr");
        assertEquals("EMR upgrade result: UNKNOWN_ERROR", lastHint());
        mDriver.tap("upgrade_touch");
        assertEquals("TOUCH upgrade result: UNKNOWN_ERROR", lastHint());
        // The touch panel's failure leaves it in its bootloader.
        assertTrue(hx.isInBootLoader());
    }

    @Test
    public void anAbsentDeviceIsNotFound() throws Exception {
        place("/sdcard/emr.hex", intelHex(firmware(100)));
        startApp();
        mDriver.tap("upgrade_emr");
        assertEquals("EMR upgrade result: DEVICE_NOT_FOUND", lastHint());
    }
}
