/*
 * Outcome codes for an upgrade. The numbered notes match each constant's ordinal, so reordering
 * the constants would shift them.
 */
package com.obvenia.upgrade.model;

public enum UpgradeResult {
    // 0
    SUCCESS,

    // 1
    FILE_NOT_FOUND,

    // 2
    FILE_CANNOT_BE_ACCESSED,

    // 3
    ILLEGAL_PACKAGE,

    // 4
    SAME_VERSION,

    // 5
    DEVICE_NOT_FOUND,

    // 6
    UNKNOWN_ERROR
}
