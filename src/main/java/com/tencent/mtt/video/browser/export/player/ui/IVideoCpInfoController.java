package com.tencent.mtt.video.browser.export.player.ui;

import android.os.Bundle;

// each Bundle carries the "cp_info" JSON
public interface IVideoCpInfoController {
    boolean can(int ability, Bundle data);

    int getClarity(Bundle data);

    // "action_type" byte: 1 switch clarity ("position", "clarity"), 2 cache
    void reqCpAction(Bundle data);
}
