/*
 * Holds one advertising text and shows it as the controller view's hint only while the battery bar
 * is visible, clearing the hint otherwise.
 */
package com.tencent.mtt.video.internal.player.ui;

import android.text.SpannableString;

import com.tencent.mtt.video.browser.export.player.ui.IBottomBarAdvController;
import com.tencent.mtt.video.internal.engine.VideoManager;
import com.tencent.mtt.video.internal.player.ui.controls.VideoMediaControllerView;

public class BottomBarAdvController implements IBottomBarAdvController, BatteryVisibilityListener {

  VideoMediaControllerView uiController = null;

  public void setBottomBarAdvText(SpannableString advText) {
    this.advText = advText;
    // Treats the player as landscape when width exceeds height: 1920x1080 shows the text,
    // 1080x1920 clears it.
    boolean batteryBarVisibility = VideoManager.getInstance().getWidth() > VideoManager.getInstance().getHeight();
    applyAdvText(batteryBarVisibility);
  }

  public BottomBarAdvController(VideoMediaControllerView v) {
    uiController = v;
  }

  private SpannableString advText;

  public void onVisibilityChanged(boolean visibility) {
    applyAdvText(visibility);
  }

  /**
   * Clearing passes null but keeps advText, so a later visibility change can show it again.
   */
  private void applyAdvText(boolean batteryBarVisible) {
    if (batteryBarVisible) {
      uiController.setHintText(advText);
    } else {
      uiController.setHintText(null);
    }
  }

}
