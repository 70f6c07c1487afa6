package com.obvenia.upgradesdkdemo;

import com.obvenia.stubs.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Runs the demo app as the start does (AppDriver), with the device's properties set, and places
 * files at the app's own paths, putting back whatever stood there before.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected final List<String> mLines = new ArrayList<>();
    protected AppDriver mDriver;
    private final Map<File, byte[]> mReplaced = new LinkedHashMap<>();

    @Before
    public void setUpDevice() throws IOException {
        // The code runs `reboot`: only the stand-in may answer it.
        String firstOnPath = System.getenv("PATH").split(File.pathSeparator)[0];
        assertEquals(new File("stubs/bin").getCanonicalPath(),
                new File(firstOnPath).getCanonicalPath());
        ShadowSystemProperties.override("ro.customer.product.model", "X65ABC");
        ShadowSystemProperties.override("persist.sys.touch.version", "SE0100");
        ShadowSystemProperties.override("persist.sys.emr.version", "EMR-HDX-V0100");
        ShadowSystemProperties.override("persist.sys.mcu.version", "0100");
        mDriver = new AppDriver(RuntimeEnvironment.getApplication(), mLines::add);
    }

    @After
    public void restoreFiles() throws IOException {
        for (Map.Entry<File, byte[]> entry : mReplaced.entrySet()) {
            if (entry.getValue() == null) {
                Files.deleteIfExists(entry.getKey().toPath());
            } else {
                Files.write(entry.getKey().toPath(), entry.getValue());
            }
        }
    }

    /** Installs the app as a system app and launches it. */
    protected void startApp() throws Exception {
        mDriver.install(false);
        mDriver.launch();
    }

    /** Marks a path that the test or the app writes, so that it is put back afterwards. */
    protected File claim(String path) throws IOException {
        File file = new File(path);
        if (!mReplaced.containsKey(file)) {
            mReplaced.put(file, file.exists() ? Files.readAllBytes(file.toPath()) : null);
        }
        return file;
    }

    protected File place(String path, byte[] content) throws IOException {
        File file = claim(path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    protected String lastHint() {
        String hint = null;
        for (String line : mLines) {
            if (line.startsWith("hint: ")) {
                hint = line.substring("hint: ".length());
            }
        }
        return hint;
    }

    protected void assertShown(String line) {
        assertTrue("expected \"" + line + "\" in " + mLines, mLines.contains(line));
    }
}
