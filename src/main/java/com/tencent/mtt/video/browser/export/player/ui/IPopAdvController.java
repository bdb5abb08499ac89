package com.tencent.mtt.video.browser.export.player.ui;

// the pop-up advert controller handed to IVipPlayController.IPopAdvProvider
public interface IPopAdvController {
}
