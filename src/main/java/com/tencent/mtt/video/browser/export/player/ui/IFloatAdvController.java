package com.tencent.mtt.video.browser.export.player.ui;

public interface IFloatAdvController {
    void reqShowFloatAdv(IFloatAdvProvider provider);

    // hides only what this provider showed
    void reqHideAdv(IFloatAdvProvider provider);
}
