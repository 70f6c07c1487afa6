package com.obvenia.upgrade;

import com.obvenia.stubs.McuStandIn;
import com.obvenia.upgrade.device.base.GeneralHidUpgrade;
import com.obvenia.upgrade.device.mcu.McuDevice;
import com.obvenia.upgrade.device.mcu.UpgradeHelper;
import com.obvenia.upgrade.model.UpgradeResult;
import com.obvenia.upgrade.model.UpgradeType;
import com.obvenia.upgrade.utils.FileUtil;
import com.obvenia.upgrade.utils.ProductUtils;
import com.obvenia.upgrade.utils.UsbManagerHolder;
import com.obvenia.upgrade.utils.VersionUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Writes the text as UTF-8 to a new temporary file and returns that file's path, the form the
     * SDK's readers take.
     */
    private String file(String content) throws Exception {
        return file(content.getBytes(StandardCharsets.UTF_8));
    }

    private String file(byte[] content) throws Exception {
        File file = mFolder.newFile();
        Files.write(file.toPath(), content);
        return file.getPath();
    }

    @Test
    public void readHexKeepsDataRecordsInFileOrderUpToTheEndRecord() throws Exception {
        // The records are an extended-address record, 3 bytes 01 02 0D at offset 0x0010, 2 bytes
        // AA BB at offset 0, the end record, and a data record after it that must be ignored; the
        // bytes come out in file order, not address order.
        String hex = file(":020000040000FA\n"
                + ":0300100001020DDD\n"
                + ":02000000AABB99\n"
                + ":00000001FF\n"
                + ":01000000EE11\n");
        assertArrayEquals(new byte[]{1, 2, 13, (byte) 0xAA, (byte) 0xBB}, FileUtil.readHex(hex));
        // A line without the leading colon makes the whole read give no bytes, even after a valid
        // record.
        assertEquals(0, FileUtil.readHex(file(":02000000AABB99\nAABB\n")).length);
    }

    @Test
    public void readVersionParsesEachPartsVersionFile() throws Exception {
        // MCU takes the digits after a lowercase "0x" and gives nothing without it; HOME_TOUCH
        // gives "0X1A2B" as written; EMR takes the third dash-separated field inside the brackets;
        // TOUCH takes the bracketed text, and nothing when the brackets are reversed.
        assertEquals("1A2B", VersionUtils.readVersion(file("ver 0x1A2B\n"), UpgradeType.MCU));
        assertEquals("0X1A2B", VersionUtils.readVersion(file("ver 0X1A2B"), UpgradeType.HOME_TOUCH));
        assertEquals("C12", VersionUtils.readVersion(file("fw [A-B-C12-D]"), UpgradeType.EMR));
        assertEquals("2.1.0", VersionUtils.readVersion(file("fw [2.1.0] ok"), UpgradeType.TOUCH));
        assertEquals("", VersionUtils.readVersion(file("fw ]2.1.0["), UpgradeType.TOUCH));
        assertEquals("", VersionUtils.readVersion(file("1A2B"), UpgradeType.MCU));
    }

    @Test
    public void theSameVersionIsNotFlashedWhateverItsCase() throws Exception {
        // The property differs from the file's "v12AB" only in case and surrounding spaces, so the
        // version check must end the upgrade before any device is looked for.
        ShadowSystemProperties.override("persist.sys.mcu.version", " v12ab ");
        UsbManagerHolder.i().init(RuntimeEnvironment.getApplication());
        // No MCU is attached: a flash would end in DEVICE_NOT_FOUND.
        assertEquals(UpgradeResult.SAME_VERSION, new GeneralHidUpgrade(UpgradeType.MCU)
                .upgrade(file(new byte[64]), file("mcu 0xv12AB\n")));
    }

    @Test
    public void touchSupplierAndProductComeFromTheTouchVersion() {
        // Supplier and product are both read from this one property, so each override below
        // changes what the next calls return.
        ShadowSystemProperties.override("persist.sys.touch.version", "X65G0101");
        assertTrue(ProductUtils.isFCTXTouchPanel());
        assertEquals("FCT", ProductUtils.getTouchSupplierName());
        assertEquals("X", ProductUtils.getTouchProductName());
        ShadowSystemProperties.override("persist.sys.touch.version", "X05G0101");
        assertFalse(ProductUtils.isFCTXTouchPanel());
        assertEquals("", ProductUtils.getTouchSupplierName());
        // A value this short gives no supplier.
        ShadowSystemProperties.override("persist.sys.touch.version", "X6");
        assertEquals("", ProductUtils.getTouchSupplierName());
        ShadowSystemProperties.override("persist.sys.touch.version", "MD0101");
        assertEquals("HX", ProductUtils.getTouchSupplierName());
        assertEquals("MD", ProductUtils.getTouchProductName());
    }

    @Test
    public void mcuDownloadStopsOnAnErrorReplyOrAShortImage() throws Exception {
        UsbManagerHolder.i().init(RuntimeEnvironment.getApplication());
        McuStandIn mcu = new McuStandIn(256);
        mcu.failingFirstFlash().attach();
        mcu.spiCommand((byte) 0x00, (byte) 0x12);
        byte[] image = new byte[256];
        Arrays.fill(image, (byte) 0x5A);

        // An unknown-error reply ends the download, and the MCU stays in its bootloader.
        assertFalse(new UpgradeHelper(new McuDevice().getBootLoaderDevice(), image).start());
        assertTrue(mcu.isInBootLoader());
        // An image shorter than the MCU takes runs out of packages before it finishes.
        assertFalse(new UpgradeHelper(new McuDevice().getBootLoaderDevice(),
                Arrays.copyOf(image, 100)).start());
        assertTrue(mcu.isInBootLoader());

        // The first flash failed only once, so a third start with the full image succeeds, the MCU
        // leaves its bootloader and holds exactly the bytes sent.
        assertTrue(new UpgradeHelper(new McuDevice().getBootLoaderDevice(), image).start());
        assertFalse(mcu.isInBootLoader());
        assertArrayEquals(image, mcu.getImage());
    }

    /** An MCU that answers its third package once with the code, and drops that package. */
    private static McuStandIn mcuAnsweringThirdPackage(final byte code) {
        return new McuStandIn(256) {
            private int mPackages;

            @Override
            protected void onReport(byte[] data) {
                // Only reports sent while in the bootloader and not beginning with the two checked
                // bytes are counted as packages.
                if (isInBootLoader() && !startsWith(data, (byte) 0xFE, (byte) 0x03)
                        && ++mPackages == 3) {
                    byte[] report = new byte[64];
                    report[1] = code;
                    reply(report);
                    return;
                }
                super.onReport(data);
            }
        };
    }

    /**
     * The timeout ends the test if a resend loop never stops.
     */
    @Test(timeout = 60000)
    public void mcuDownloadResendsARejectedPackageAndStopsOnAnUnknownReply() throws Exception {
        UsbManagerHolder.i().init(RuntimeEnvironment.getApplication());
        byte[] image = new byte[256];
        // Each 64-byte quarter holds its own value, 0 to 3, so a package lost, repeated or written
        // at the wrong offset changes the final image.
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i / 64);
        }
        McuStandIn mcu = mcuAnsweringThirdPackage((byte) 0x02);
        mcu.attach();
        mcu.spiCommand((byte) 0x00, (byte) 0x12);
        // With code 0x02 the rejected package is sent again and the whole image arrives.
        assertTrue(new UpgradeHelper(new McuDevice().getBootLoaderDevice(), image).start());
        assertArrayEquals(image, mcu.getImage());

        mcu = mcuAnsweringThirdPackage((byte) 0x00);
        mcu.attach();
        mcu.spiCommand((byte) 0x00, (byte) 0x12);
        // With code 0x00 the download stops with false and the MCU is left in its bootloader.
        assertFalse(new UpgradeHelper(new McuDevice().getBootLoaderDevice(), image).start());
        assertTrue(mcu.isInBootLoader());
    }
}
