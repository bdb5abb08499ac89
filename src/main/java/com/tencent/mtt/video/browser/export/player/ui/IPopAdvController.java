package com.tencent.mtt.video.browser.export.player.ui;

import android.view.View;

// the pop-up advert controller handed to IVipPlayController.IPopAdvProvider
public interface IPopAdvController {
    // shows the provider's advert over the middle of the player, in place of any earlier one
    void reqShowPopAdv(View adv);

    void reqHidePopAdv();
}
