package com.obvenia.upgradesdkdemo;

import com.obvenia.stubs.EmrStandIn;
import com.obvenia.stubs.HxTouchStandIn;
import com.obvenia.stubs.McuStandIn;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class UpgradeAllTest extends AppTestBase {
    /**
     * Entry names have no leading slash; the app's cache keeps the part below system/etc, as the
     * cache paths in the boot test show.
     */
    private static final String FIRMWARES = "system/etc/firmwares/";
    private static final String TOUCH = FIRMWARES + "touch/HX/SE/65/";
    private static final File REBOOT_LOG = new File("target/reboot.log");

    private static byte[] text(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private int rebootLogLines() throws Exception {
        return REBOOT_LOG.exists() ? Files.readAllLines(REBOOT_LOG.toPath()).size() : 0;
    }

    private List<String> upgradeAll(Map<String, byte[]> firmwares) throws Exception {
        // The zip carries no signature, which is why androidUpgradeResult is ILLEGAL_PACKAGE in
        // each case here.
        place("/sdcard/update.zip", OtaUpgradeTest.zip(firmwares));
        startApp();
        mDriver.tap("upgrade_all");
        // UpgradeApi asks for its reboot 1 s after the summary.
        mDriver.runFor(1500);
        return mLines;
    }

    @Test
    public void upgradeAllFlashesEachChangedPartThenReboots() throws Exception {
        EmrStandIn emr = new EmrStandIn();
        HxTouchStandIn touch = new HxTouchStandIn(4096);
        McuStandIn mcu = new McuStandIn(4000);
        emr.attach();
        touch.attach();
        mcu.attach();
        byte[] touchImage = DeviceUpgradeTest.firmware(4096);
        byte[] mcuImage = DeviceUpgradeTest.firmware(4000);
        Map<String, byte[]> firmwares = new LinkedHashMap<>();
        firmwares.put(FIRMWARES + "emr/HDX/65/EMR.hex",
                DeviceUpgradeTest.intelHex(DeviceUpgradeTest.firmware(1024)));
        // The current EMR version, whatever its case: not flashed.
        firmwares.put(FIRMWARES + "emr/HDX/65/VERSION_INFO.txt", text("[emr-hdx-v0100]\n"));
        firmwares.put(TOUCH + "TOUCH.bin", touchImage);
        // SE0200 differs from the SE0100 touch property, so touch is flashed; the MCU file's 0200
        // likewise differs from the device's 0100.
        firmwares.put(TOUCH + "VERSION_INFO.txt", text("[SE0200]\n"));
        firmwares.put(FIRMWARES + "hometouch/home_touch.txt", text("home touch\n"));
        firmwares.put(FIRMWARES + "hometouch/VERSION_INFO.txt", text("0x00000200\n"));
        firmwares.put(FIRMWARES + "mcu/MCU.bin", mcuImage);
        firmwares.put(FIRMWARES + "mcu/VERSION_INFO.txt", text("version 0x0200\n"));
        // Taken before the run so that only the reboot this run causes is counted.
        int rebootLogLines = rebootLogLines();

        upgradeAll(firmwares);

        assertShown("hint: onUpgradeEnd: HOME_TOUCH, upgrade result: SUCCESS");
        assertEquals("onUpgradeCompleted - emrUpgradeResult: SAME_VERSION, touchUpgradeResult:"
                + " SUCCESS, mcuUpgradeResult: SUCCESS, androidUpgradeResult: ILLEGAL_PACKAGE,"
                + " homeTouchUpgradeResult: SUCCESS", lastHint());
        assertEquals(0, emr.getImage().length);
        assertArrayEquals(touchImage, touch.getImage());
        assertArrayEquals(mcuImage, mcu.getImage());
        // MCU succeeded and Android did not: the code runs `reboot`, here the stand-in.
        assertEquals(rebootLogLines + 1, rebootLogLines());
    }

    @Test
    public void bootRecoversAPartLeftInItsBootloader() throws Exception {
        HxTouchStandIn touch = new HxTouchStandIn(4096);
        // Only the first flash fails, so the upgrade-all attempt ends in UNKNOWN_ERROR and the
        // recovery at boot, the second flash, succeeds.
        touch.failingFirstFlash().attach();
        byte[] touchImage = DeviceUpgradeTest.firmware(4096);
        Map<String, byte[]> firmwares = new LinkedHashMap<>();
        firmwares.put(TOUCH + "TOUCH.bin", touchImage);
        int rebootLogLines = rebootLogLines();

        upgradeAll(firmwares);

        assertEquals("onUpgradeCompleted - emrUpgradeResult: FILE_NOT_FOUND, touchUpgradeResult:"
                + " UNKNOWN_ERROR, mcuUpgradeResult: FILE_NOT_FOUND, androidUpgradeResult:"
                + " ILLEGAL_PACKAGE, homeTouchUpgradeResult: FILE_NOT_FOUND", lastHint());
        assertTrue(touch.isInBootLoader());
        // A failed part gives no reboot.
        assertEquals(rebootLogLines, rebootLogLines());
        // Only the failed part keeps its cached firmware.
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        File cachedTouch = new File(cache, "firmwares/touch/HX/SE/65/TOUCH.bin");
        assertTrue(cachedTouch.exists());
        assertFalse(new File(cache, "firmwares/emr/HDX/65/EMR.hex").exists());

        // The recovery flashes the touch image again, and the cached copy is removed once it
        // succeeds.
        mDriver.boot();

        assertShown("dialog: Recover Not Working Device");
        assertShown("dialog message: onUpgradeEnd: TOUCH, upgrade result: SUCCESS");
        assertShown("dialog closed");
        assertFalse(touch.isInBootLoader());
        assertArrayEquals(touchImage, touch.getImage());
        assertFalse(cachedTouch.exists());
    }

    @Test
    public void bootWithEveryDeviceWorkingOpensNoDialog() throws Exception {
        // With only a working touch panel attached, boot finds nothing to recover within its 5 s
        // wait.
        new HxTouchStandIn(4096).attach();
        startApp();
        mDriver.boot();
        assertShown("boot: no dialog opened");
    }
}
