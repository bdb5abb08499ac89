package com.tencent.mtt.video.internal.player;

import com.tencent.mtt.video.export.IH5VideoPlayer;

/**
 * The player as the engine and the screen control see it.
 */
public interface PlayerHost extends IH5VideoPlayer {
    void setActive();

    void stopActive();

    void onNetworkChanged();

    void onScreenOff();

    void onScreenOn();

    // For VideoScreenControl.
    boolean isWifiTo2g3gPending();

    void onScreenModeChange(int to);

    void pausePlayback();

    // Surface callbacks of the video view (ui.SurfaceCallback).
    void onSurfaceCreated();

    boolean isSoftwareDecodeMode();

    boolean isActiveState();

    boolean isScreenSwitchPending();
}
