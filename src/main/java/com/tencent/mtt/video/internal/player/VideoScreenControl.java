/*
 * Routes screen-mode changes for a video view. switchScreen first filters out requests for the
 * current mode and those the host refuses. It may defer an automatic switch while the host is in
 * the foreground. It then records the new mode, tells the host, re-attaches the view by proxy
 * type, and finally reports the mode change. Lifecycle calls such as pause, resume and
 * resumeIfNeeded act only in mode 103. Other calls pass straight to ScreenPresenter.
 */
package com.tencent.mtt.video.internal.player;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import com.tencent.common.utils.LogUtils;
import com.tencent.mtt.video.export.IH5VideoProxy;
import com.tencent.mtt.video.internal.player.ui.ScreenListener;
import com.tencent.mtt.video.internal.player.ui.VideoView;

/**
 * Tracks the current screen mode and delegates most work to ScreenPresenter. How a switch is
 * carried out depends on the player's proxy type.
 */
public class VideoScreenControl
  implements ScreenController
{
  private VideoView videoView;
  /**
   * Starts at 0 and is changed only by switchScreen.
   */
  int screenMode = 0;
  ScreenPresenter screenPresenter = null;
  PlayerHost playerHost;
  private IH5VideoProxy proxy;
  private boolean switchPending;
  /**
   * Set true by deferrable switches and by setHoldFlag; isBackgrounded returns it.
   */
  private boolean backgroundFlag;

  public VideoScreenControl(IH5VideoProxy proxy, PlayerHost host)
  {
    this.playerHost = host;
    this.proxy = proxy;
    this.screenPresenter = new ScreenPresenter(this.playerHost);
  }

  public int getScreenMode()
  {
    return this.screenMode;
  }

  public boolean isReady() {
    return this.screenPresenter.isReady();
  }

  /**
   * Example: in the foreground, an automatic switch to a changeable mode with no Wi-Fi-to-2G/3G
   * change pending sets switchPending and backgroundFlag and returns with the mode unchanged. If
   * that change is pending, switchPending is false and the switch goes ahead.
   */
  public void switchScreen(int targetScreenMode, boolean manual)
  {
    LogUtils.d("VideoScreenControl", "switchScreen " + getScreenMode() + " to " + targetScreenMode + "; player:" + this);
    // A request for the same mode, or one the host refuses, changes nothing, flags included.
    if ((targetScreenMode == getScreenMode()) || (!this.playerHost.checkCanSwitch(targetScreenMode)))
      return;
    if ((this.playerHost.isMainStateForeground()) && (H5VideoPlayer.isScreenModeChangeable(targetScreenMode)) && (!manual))
    {
      this.switchPending = (!this.playerHost.isWifiTo2g3gPending());
      this.backgroundFlag = true;
      LogUtils.d("VideoScreenControl", "switchScreen moveTaskToFront");
      if (this.switchPending)
        return;
    }
    else
    {
      this.switchPending = false;
    }
    // The old mode is kept so the host and dispatchSwitch both receive the pair.
    int previousMode = this.screenMode;
    this.screenMode = targetScreenMode;

    this.playerHost.onScreenChanged(previousMode, targetScreenMode);
    // Moving between two changeable modes needs no re-attachment of the view
    if ((!H5VideoPlayer.isScreenModeChangeable(targetScreenMode)) || (!H5VideoPlayer.isScreenModeChangeable(previousMode)))
      dispatchSwitch(targetScreenMode, previousMode);
    this.playerHost.onScreenModeChange(targetScreenMode);
  }

  public void dispatchSwitch(int targetScreenMode, int previousMode)
  {
    // prepareSwitch runs for every proxy type, including those that then do nothing.
    this.screenPresenter.prepareSwitch();
    // Proxy types 2 and 3 switch directly, and 4 only re-attaches the view. Type 1 (the page's own
    // element) takes the detailed path and is marked handled. Other types do nothing.
    switch (this.playerHost.getProxyType())
    {
    case 2:
    case 3:
      this.screenPresenter.switchToScreen(targetScreenMode);
      break;
    case 4:
      this.proxy.onAttachVideoView(this.videoView, targetScreenMode, previousMode);
      break;
    case 1:
      // In a lite window that is in system full screen: a target of 103 attaches the view, and
      // switches the presenter only when coming from 101. A target of 101 or a changeable mode
      // goes to fallbackSwitch. Other targets do nothing.
      if (this.playerHost.isLiteWindow())
      {
        if (!this.playerHost.isSystemFullScreen())
        {
          handleSwitch(targetScreenMode, previousMode);
        }
        else if ((!H5VideoPlayer.isScreenModeChangeable(targetScreenMode)) && (targetScreenMode != 101))
        {
          if (targetScreenMode == 103)
          {
            attachVideoView(targetScreenMode, previousMode);
            if (previousMode == 101)
              this.screenPresenter.switchToScreen(targetScreenMode);
          }
        }
        else
        {
          fallbackSwitch(targetScreenMode, previousMode);
        }
      }
      else
      {
        handleSwitch(targetScreenMode, previousMode);
      }

      // Reached on every type-1 path, including those that changed nothing.
      this.playerHost.setPlayerFlag(true);
    }
  }

  /**
   * 101 falls back. 103 attaches the view, then switches. A changeable target always switches and
   * also attaches first when coming from 101. Any other target does nothing.
   */
  public void handleSwitch(int targetScreenMode, int previousMode)
  {
    if (targetScreenMode == 101)
    {
      fallbackSwitch(targetScreenMode, previousMode);
    }
    else if (targetScreenMode == 103)
    {
      attachVideoView(targetScreenMode, previousMode);
      this.screenPresenter.switchToScreen(targetScreenMode);
    }
    else if (H5VideoPlayer.isScreenModeChangeable(targetScreenMode))
    {
      if (previousMode == 103)
      {
        this.screenPresenter.switchToScreen(targetScreenMode);
      }
      else if (previousMode == 101)
      {
        attachVideoView(targetScreenMode, previousMode);
        this.screenPresenter.switchToScreen(targetScreenMode);
      }
      else this.screenPresenter.switchToScreen(targetScreenMode);
    }
  }

  /**
   * The host's surface is destroyed first only when leaving 101 with hardware acceleration. Any
   * changeable target is reported to the proxy as 102, while 103 passes through unchanged.
   */
  public void attachVideoView(int targetScreenMode, int previousMode)
  {
    if ((previousMode == 101) && (this.playerHost.isHardwareAccelerated()))
      this.playerHost.onSurfaceDestroyed();
    int displayMode = targetScreenMode;
    if (H5VideoPlayer.isScreenModeChangeable(targetScreenMode))
      displayMode = 102;
    this.proxy.onAttachVideoView(this.videoView, displayMode, previousMode);
  }

  /**
   * The surface is destroyed and the presenter restored in every case. Then a hardware-accelerated
   * host pauses, and any other host hands the view to the proxy with the real target.
   */
  public void fallbackSwitch(int targetScreenMode, int previousMode)
  {
    this.playerHost.onSurfaceDestroyed();
    restore();
    if (this.playerHost.isHardwareAccelerated())
    {
      this.playerHost.pausePlayback();
    }
    else
    {
      this.proxy.onAttachVideoView(this.videoView, targetScreenMode, previousMode);
    }
  }

  public void setVideoView(VideoView videoView)
  {
    this.videoView = videoView;
    this.screenPresenter.setVideoView(videoView);
    LogUtils.d("riceScreen", "setVideoView");
  }

  public void restore() {
    this.screenPresenter.restore();
  }

  public void onEnterBackground() {
    // The flag is set before the presenter's handler runs, so it is already true there.
    this.screenPresenter.backgrounded = true;
    this.screenPresenter.onEnterBackground();
  }

  /**
   * Acts only in mode 103 with a view set.
   */
  public void resumeIfNeeded() {
    if ((this.videoView != null) && (getScreenMode() == 103))
      this.screenPresenter.resumeIfNeeded();
  }

  public View getView() {
    return this.screenPresenter.getView();
  }

  public void onPause() {
    if (getScreenMode() == 103)
      this.screenPresenter.onPause();
  }

  public void onResume() {
    if (getScreenMode() == 103)
      this.screenPresenter.onResume();
  }

  /**
   * Unlike onPause and onResume, this is forwarded in every mode.
   */
  public void onStop() {
    this.screenPresenter.onStop();
  }

  public boolean isBackgrounded()
  {
    return this.backgroundFlag;
  }

  public void setHoldFlag(boolean flag) {
    this.backgroundFlag = flag;
  }

  public boolean isSwitchPending() {
    return this.switchPending;
  }

  public WindowManager.LayoutParams getLayoutParams() {
    // Returns the presenter's own field, not a copy.
    return this.screenPresenter.layoutParams;
  }

  public boolean switchIfAllowed(int currentMode, int targetScreenMode, boolean manual)
  {
    return this.screenPresenter.switchIfAllowed(currentMode, targetScreenMode, manual);
  }

  public void onReset() {
    this.screenPresenter.onReset();
  }

  public void updateSize(int width, int height) {
    this.screenPresenter.updateSize(width, height);
  }

  public boolean onHide() {
    return this.screenPresenter.onHide();
  }

  public boolean checkScreen(int screenMode, int requestedMode)
  {
    return this.screenPresenter.checkScreen(screenMode, requestedMode);
  }

  public void onShow() {
    this.screenPresenter.onShow();
  }

  public void move(int x, int y) {
    this.screenPresenter.move(x, y);
  }

  public void onScreenChanged(int previousMode, int currentMode) {
    this.screenPresenter.onScreenChanged(previousMode, currentMode);
  }

  public void setSize(boolean relayout, int width, int height)
  {
    this.screenPresenter.setSize(relayout, width, height);
  }

  /**
   * Only in mode 103 this re-runs the presenter's switch to 103, without changing screenMode or
   * notifying the host.
   */
  public void restoreFromFullscreen()
  {
    if (this.screenMode == 103)
      this.screenPresenter.switchToScreen(103);
  }

  public void setRect(int left, int top, int width, int height)
  {
    this.screenPresenter.setRect(left, top, width, height);
  }

  public boolean canAttach(Context ctx)
  {
    return this.screenPresenter.canAttach(ctx);
  }

  public void setScreenListener(ScreenListener listener) {
    this.screenPresenter.screenListener = listener;
  }
}
