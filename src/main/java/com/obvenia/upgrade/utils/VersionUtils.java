/*
 * Reads a version string from a file and extracts the part that matters for each upgrade type.
 * readString loads and trims the whole file, and readVersion then picks a parser by type. The MCU
 * parser keeps the text after a 0x or 0X prefix, the home-touch parser keeps the prefix itself,
 * and the touch parser takes the text between the first brackets. EMR applies the bracket parser
 * and then keeps the third dash-separated field. A missing file, empty content or an unmatched
 * format gives an empty string.
 */
package com.obvenia.upgrade.utils;

import android.text.TextUtils;

import com.obvenia.upgrade.model.UpgradeType;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.regex.PatternSyntaxException;

/**
 * @className: VersionUtils
 */

public class VersionUtils {

    private VersionUtils() {}

    public static String readVersion(String path, UpgradeType type) {
        String versionInfo = readString(path);
        CommonLog.i("[" + type + "] versionInfo = " + versionInfo);

        String version = "";

        if (TextUtils.isEmpty(versionInfo)) {
            return version;
        }

        switch (type) {
            case MCU:
                version = getMcuVersion(versionInfo);
                break;
            case HOME_TOUCH:
                version = getHomeTouchVersion(versionInfo);
                break;
            case EMR:
                // For example "[a-b-1.2]" becomes "a-b-1.2" and then "1.2".
                version = splitEmrVersion(getVersion(versionInfo));
                break;
            case TOUCH:
                version = getVersion(versionInfo);
                break;
            default:
                version = "";
                break;
        }

        return version;
    }

    public static String splitEmrVersion(String emrVersion) {
        if (TextUtils.isEmpty(emrVersion)) {
            return "";
        }

        String[] split = null;
        try {
            split = emrVersion.split("-");
        } catch (PatternSyntaxException e) {
            CommonLog.e(e);
        }

        // With fewer than three fields the input is returned unchanged, so "1.2" stays "1.2",
        // while "x-y-1.2-z" yields "1.2".
        if (split != null && split.length >= 3) {
            emrVersion = split[2];
        }

        return emrVersion;
    }

    private static String getMcuVersion(String mcuEchoData) {
        int offset = mcuEchoData.indexOf("0x");
        if (-1 == offset) {
            offset = mcuEchoData.indexOf("0X");
        }

        // skip the hex prefix
        if (-1 != offset && mcuEchoData.length() >= offset + 2) {
            // For example, "ver 0x0102" finds the prefix at 4, moves to 6 and returns "0102"; a
            // lowercase prefix is preferred when both appear.
            offset = offset + 2;
        }

        if (-1 == offset) {
            return "";
        } else {
            return mcuEchoData.substring(offset);
        }
    }

    private static String getHomeTouchVersion(String homeTouchEchoData) {
        int offset = homeTouchEchoData.indexOf("0x");
        if (-1 == offset) {
            offset = homeTouchEchoData.indexOf("0X");
        }

        if (-1 == offset) {
            return "";
        } else {
            // The prefix stays in the result, so "fw 0x12" returns "0x12".
            return homeTouchEchoData.substring(offset);
        }
    }

    private static String getVersion(String usbEchoData) {
        String version;

        int left = usbEchoData.indexOf('[');
        int right = usbEchoData.indexOf(']');

        // Only the first '[' and first ']' count, so "[1.0][2.0]" gives "1.0", and "]x[" gives ""
        // because the closing bracket comes first.
        if (left == -1 || right == -1 || right <= left) {
            version = "";
        } else {
            version = usbEchoData.substring(left + 1, right);
        }

        return version;
    }

    private static String readString(String filePath) {
        String data;

        if (TextUtils.isEmpty(filePath)) {
            data = "";
        } else {
            File file = new File(filePath);
            if (!file.exists()) {
                data = "";
            } else {
                byte[] buffer = new byte[(int) file.length()];
                FileInputStream fileInputStream = null;
                try {
                    fileInputStream = new FileInputStream(file);
                    int length = fileInputStream.read(buffer);
                    // A single read may fill less than the buffer; the unread tail stays zero
                    // bytes, which trim removes along with whitespace.
                    if (length != buffer.length) {
                        CommonLog.e("Error reading file(" + filePath + "), wrong buffer length.");
                    }

                    // Bytes are decoded with the platform default charset.
                    data = (new String(buffer)).trim();
                } catch (IOException e) {
                    CommonLog.e(e);
                    data = "";
                } finally {
                    // Running in finally closes the stream on both success and IOException; an
                    // error while closing is only logged.
                    closeQuietly(fileInputStream);
                }
            }
        }
        return data;
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                CommonLog.e(e);
            }
        }
    }
}
