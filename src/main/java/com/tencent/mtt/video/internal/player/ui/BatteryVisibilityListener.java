/*
 * Callback interface reporting a new visibility state for the battery bar.
 */
package com.tencent.mtt.video.internal.player.ui;

public interface BatteryVisibilityListener {
  void onVisibilityChanged(boolean visibility);
}
