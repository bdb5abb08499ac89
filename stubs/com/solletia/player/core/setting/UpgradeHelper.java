// Stand-in for the P2P download SDK's upgrade check: no upgrade server is reachable, so none is known.
package com.solletia.player.core.setting;

import com.solletia.plugin.core.api.mapping.result.UpdateInfo;

public class UpgradeHelper {
    public static UpdateInfo getUpgradeFullVerInfo() {
        return null;
    }
}
