package com.obvenia.upgrade.config;

/**
 * Names used in the broadcast sent after a firmware upgrade succeeds. It is not instantiable.
 */
public class UpgradeSDKIntent {
    // broadcast when upgrade file action, including "com.obvenia.action.FIRMWARE_UPDATED"
    public static final String ACTION_FIRMWARE_UPDATED = "com.obvenia.action.FIRMWARE_UPDATED";
    // firmware name which has been upgrade.
    public static final String EXTRA_FIRMWARE_NAME = "firmware_name";

    private UpgradeSDKIntent() {

    }

}
