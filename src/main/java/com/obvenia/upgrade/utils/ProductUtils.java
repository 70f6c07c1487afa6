/*
 * Classifies the touch panel from the version string returned by FWVersionApi.getTouchVersion. A
 * version starting with "SE" or "MD" means supplier HX. A version whose first four characters are
 * X, a digit 1-9, a digit and G means supplier FCT with product X. Each method reads the version
 * again, and a null or empty version yields "" or false.
 */
package com.obvenia.upgrade.utils;

import android.text.TextUtils;

import com.obvenia.upgrade.api.FWVersionApi;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ProductUtils {
    private static final String TOUCH_PRODUCT_HX_SE = "SE";
    private static final String TOUCH_PRODUCT_HX_MD = "MD";
    private static final String TOUCH_PRODUCT_FCT_X = "X";
    private static final String TOUCH_SUPPLIER_HX = "HX";
    private static final String TOUCH_SUPPLIER_FCT = "FCT";
    private static final String REGEX_FCT_TOUCH = "X[1-9][0-9]G";

    private ProductUtils() {
    }

    /**
     * Example: "MD1234" gives "HX", "X65G01" gives "FCT", and "AB" gives "".
     */
    public static String getTouchSupplierName() {
        if (isHXTouchPanel()) {
            return TOUCH_SUPPLIER_HX;
        } else if (isFCTXTouchPanel()) {
            return TOUCH_SUPPLIER_FCT;
        }
        return "";
    }

    /**
     * Returns the matched prefix itself ("SE" is checked before "MD"), or "X" for an FCT panel.
     */
    public static String getTouchProductName() {
        String touchFwVersion = FWVersionApi.getTouchVersion();
        if (TextUtils.isEmpty(touchFwVersion)) {
            return "";
        }
        if (touchFwVersion.startsWith(TOUCH_PRODUCT_HX_SE)) {
            return TOUCH_PRODUCT_HX_SE;
        } else if (touchFwVersion.startsWith(TOUCH_PRODUCT_HX_MD)) {
            return TOUCH_PRODUCT_HX_MD;
        } else if (isFCTXTouchPanel()) {
            return TOUCH_PRODUCT_FCT_X;
        }
        return "";
    }

    public static boolean isHXTouchPanel() {
        String touchFwVersion = FWVersionApi.getTouchVersion();
        if (TextUtils.isEmpty(touchFwVersion)) {
            return false;
        }
        return touchFwVersion.startsWith(TOUCH_PRODUCT_HX_MD)
                || touchFwVersion.startsWith(TOUCH_PRODUCT_HX_SE);
    }

    public static boolean isFCTXTouchPanel() {
        boolean result = false;
        String touchFwVersion = FWVersionApi.getTouchVersion();
        if (!TextUtils.isEmpty(touchFwVersion)) {
            // The pattern is compiled again on every call.
            Pattern pattern = Pattern.compile(REGEX_FCT_TOUCH);
            // Only the first four characters must match, e.g. "X65G..." matches, covering X10G to
            // X99G. A version shorter than four characters does not match.
            Matcher matcher = pattern.matcher(
                    touchFwVersion.substring(0, Math.min(4, touchFwVersion.length())));
            result = matcher.matches();
        }
        return result;
    }
}
