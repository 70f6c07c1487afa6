/*
 * Checks the demo's main screen: whether its buttons are enabled for a system app and for an
 * ordinary one, the versions the get buttons show, and the home-touch upgrade with a present,
 * missing or empty file. Device properties come from AppTestBase unless a case overrides one
 * before startApp.
 */
package com.obvenia.upgradesdkdemo;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemProperties;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MainActivityTest extends AppTestBase {
    /**
     * The ten buttons both install cases check one by one.
     */
    private static final String[] BUTTONS = {"upgrade_all", "upgrade_emr", "upgrade_touch",
            "upgrade_mcu", "upgrade_home_touch", "upgrade_android", "get_emr_version",
            "get_touch_version", "get_mcu_version", "get_home_touch_version"};

    @Test
    public void systemAppOpensWithEveryButtonEnabled() throws Exception {
        startApp();
        assertEquals("Put the upgrade file on /sdcard/update.zip", lastHint());
        for (String button : BUTTONS) {
            assertTrue(button, mDriver.view(button).isEnabled());
        }
    }

    @Test
    public void ordinaryAppHasEveryButtonDisabled() throws Exception {
        // install(true) keeps the ordinary uid even though the manifest asks for the system one.
        mDriver.install(true);
        mDriver.launch();
        assertEquals("Please declare the app as a system app.", lastHint());
        for (String button : BUTTONS) {
            assertFalse(button, mDriver.view(button).isEnabled());
        }
    }

    @Test
    public void versionButtonsShowTheFirmwareVersions() throws Exception {
        // The spaces and newline are trimmed and the letters upper-cased, as the V12AB below
        // shows.
        ShadowSystemProperties.override("persist.sys.mcu.version", " v12ab\n");
        startApp();
        mDriver.tap("get_emr_version");
        // The EMR and touch versions are the AppTestBase values, shown unchanged.
        assertEquals("EMR Version is: EMR-HDX-V0100", lastHint());
        mDriver.tap("get_touch_version");
        assertEquals("TOUCH Version is: SE0100", lastHint());
        mDriver.tap("get_mcu_version");
        assertEquals("MCU Version is: V12AB", lastHint());
        // This machine has no home-touch node in sysfs: the shell's cat gives nothing.
        mDriver.tap("get_home_touch_version");
        assertEquals("HOME_TOUCH Version is: ", lastHint());
    }

    @Test
    public void upgradeHomeTouchRunsTheVendorTool() throws Exception {
        place("/sdcard/home_touch.txt", "home touch firmware\n".getBytes(StandardCharsets.UTF_8));
        startApp();
        mDriver.tap("upgrade_home_touch");
        assertEquals("HOME_TOUCH upgrade result: SUCCESS", lastHint());
    }

    @Test
    public void upgradeHomeTouchReportsAMissingOrRefusedFile() throws Exception {
        // claim records the file's earlier content before the delete, so it is put back after the
        // test.
        claim("/sdcard/home_touch.txt").delete();
        startApp();
        mDriver.tap("upgrade_home_touch");
        assertEquals("HOME_TOUCH upgrade result: FILE_NOT_FOUND, please put the HOME_TOUCH"
                + " upgrade file on /sdcard/home_touch.txt", lastHint());

        // The tool refuses an empty file, all three tries.
        place("/sdcard/home_touch.txt", new byte[0]);
        // The app is still running from the first tap; only the file changed.
        mDriver.tap("upgrade_home_touch");
        assertEquals("HOME_TOUCH upgrade result: UNKNOWN_ERROR", lastHint());
    }
}
