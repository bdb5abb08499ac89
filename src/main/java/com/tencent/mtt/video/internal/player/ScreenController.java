/*
 * Declares what a screen controller offers the player: switching between integer screen modes and
 * reporting the current one; placing and sizing its view through rects, moves, sizes and layout
 * params; showing and hiding it; and receiving lifecycle events such as pause, resume, stop,
 * background and reset. It also exposes flags for a pending switch, a hold state and readiness.
 * VideoScreenControl implements it.
 */
package com.tencent.mtt.video.internal.player;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import com.tencent.mtt.video.internal.player.ui.ScreenListener;
import com.tencent.mtt.video.internal.player.ui.VideoView;

public abstract interface ScreenController
{
  public abstract void restoreFromFullscreen();

  public abstract void setRect(int left, int top, int width, int height);

  public abstract void setScreenListener(ScreenListener listener);

  public abstract void setVideoView(VideoView videoView);

  public abstract void restore();

  public abstract void resumeIfNeeded();

  public abstract void onReset();

  public abstract void onScreenChanged(int previousMode, int currentMode);

  public abstract void onEnterBackground();

  /**
   * In VideoScreenControl this sets the same flag that isBackgrounded returns.
   */
  public abstract void setHoldFlag(boolean flag);

  public abstract void switchScreen(int targetScreenMode, boolean manual);

  public abstract int getScreenMode();

  public abstract View getView();

  public abstract boolean canAttach(Context context);

  public abstract void onStop();

  public abstract void onPause();

  public abstract void onResume();

  /**
   * True when something was shown and is now hidden.
   */
  public abstract boolean onHide();

  public abstract void onShow();

  public abstract void move(int x, int y);

  public abstract boolean isBackgrounded();

  public abstract boolean isSwitchPending();

  public abstract WindowManager.LayoutParams getLayoutParams();

  public abstract void setSize(boolean relayout, int width, int height);

  public abstract void updateSize(int width, int height);

  public abstract boolean isReady();

  public abstract boolean checkScreen(int screenMode, int requestedMode);

  public abstract boolean switchIfAllowed(int currentMode, int targetScreenMode, boolean manual);
}
