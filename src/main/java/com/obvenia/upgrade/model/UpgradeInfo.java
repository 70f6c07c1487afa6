/*
 * Holds one UpgradeResult for each of the five upgradable components, in public mutable fields set
 * by the constructor. toString prints them in a fixed order as "name: value" pairs joined by ", ",
 * and a field that was never set prints as "null".
 */
package com.obvenia.upgrade.model;

public class UpgradeInfo {

    public UpgradeResult emrUpgradeResult;
    public UpgradeResult touchUpgradeResult;
    public UpgradeResult mcuUpgradeResult;
    public UpgradeResult androidUpgradeResult;
    public UpgradeResult homeTouchUpgradeResult;

    public UpgradeInfo(UpgradeResult emrUpgradeResult, UpgradeResult touchUpgradeResult,
                       UpgradeResult mcuUpgradeResult, UpgradeResult androidUpgradeResult,
                       UpgradeResult homeTouchUpgradeResult) {
        this.emrUpgradeResult = emrUpgradeResult;
        this.touchUpgradeResult = touchUpgradeResult;
        this.mcuUpgradeResult = mcuUpgradeResult;
        this.androidUpgradeResult = androidUpgradeResult;
        this.homeTouchUpgradeResult = homeTouchUpgradeResult;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("emrUpgradeResult: ").append(emrUpgradeResult);
        builder.append(", touchUpgradeResult: ").append(touchUpgradeResult);
        builder.append(", mcuUpgradeResult: ").append(mcuUpgradeResult);
        builder.append(", androidUpgradeResult: ").append(androidUpgradeResult);
        builder.append(", homeTouchUpgradeResult: ").append(homeTouchUpgradeResult);

        return builder.toString();
    }
}
