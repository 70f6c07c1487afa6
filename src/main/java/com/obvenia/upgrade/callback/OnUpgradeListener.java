/*
 * Callback base with three empty hooks, so a subclass overrides only the ones it needs: upgrade
 * start, upgrade end with its result, and completion with the upgrade info.
 */
package com.obvenia.upgrade.callback;

import com.obvenia.upgrade.model.UpgradeInfo;
import com.obvenia.upgrade.model.UpgradeResult;
import com.obvenia.upgrade.model.UpgradeType;

public abstract class OnUpgradeListener {
    public void onUpgradeStart(final UpgradeType upgradeType) {

    }

    public void onUpgradeEnd(final UpgradeType upgradeType, final UpgradeResult result) {

    }

    public void onUpgradeCompleted(final UpgradeInfo upgradeInfo) {

    }
}
