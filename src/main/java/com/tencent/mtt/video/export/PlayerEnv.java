package com.tencent.mtt.video.export;

import android.content.Context;

/**
 * The window hosting a player, supplied by the host. Env types: 1, 2 one-key, 3 lite window, 5, 6.
 * Main state 1 or -1 is foreground.
 */
public interface PlayerEnv {
    void setPlayerEnvLisenter(IPlayerEnvListener listener);

    int getPlayerEnvType();

    int getMainState();

    Context getContext();

    boolean handleBackPress();

    boolean handleEnterLiteWnd();

    boolean reqMoveTaskForeground();

    void reqMoveTaskBackground();

    void resumePlayerRotateStatus();

    boolean isStandardFullScreen();
}
