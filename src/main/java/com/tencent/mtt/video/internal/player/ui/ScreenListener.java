package com.tencent.mtt.video.internal.player.ui;

/**
 * Told by the screen presenter when the player moves between screen modes (101 page, 102/104/105
 * full screen, 103 floating window).
 */
public interface ScreenListener {
    void onScreenChanged(int from, int to);
}
