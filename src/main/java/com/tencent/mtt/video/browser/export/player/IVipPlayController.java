/*
 * Lets a VIP controller step into playback. It may take over start or seek, and it maps the
 * player's position to the one to use. It also hands out providers for the bottom-bar, pop-up and
 * floating adverts.
 */
package com.tencent.mtt.video.browser.export.player;

import com.tencent.mtt.video.browser.export.player.ui.IBottomBarAdvController;
import com.tencent.mtt.video.browser.export.player.ui.IFloatAdvProvider;
import com.tencent.mtt.video.browser.export.player.ui.IPopAdvController;

public interface IVipPlayController {
    interface IBottomBarAdvProvider {
        void onAdvOnClick();

        void setBottomBarAdvController(IBottomBarAdvController controller);
    }

    interface IPopAdvProvider {
        void setPopAdvController(IPopAdvController controller);
    }

    // true = the controller takes over the start
    boolean reqStart();

    boolean reqSeek(int msec);

    /**
     * Receives the player's own position and returns the position to use in its place.
     */
    int getCurrentPosition(int playerPosition);

    void onVideoShowing();

    void onSeekCompleted();

    boolean isVipUser();

    IBottomBarAdvProvider getBottomBarAdvProvider();

    IPopAdvProvider getPopAdvProvider();

    IFloatAdvProvider getFloatAdvProvider();
}
