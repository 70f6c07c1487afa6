/*
 * The five upgrade targets, matching UpgradeInfo's five result fields.
 */
package com.obvenia.upgrade.model;

public enum UpgradeType {
    EMR, TOUCH, MCU, ANDROID, HOME_TOUCH
}
