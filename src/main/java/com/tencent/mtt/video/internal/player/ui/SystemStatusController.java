/*
 * Feeds battery and network status from system broadcasts into the video controller view's top
 * bar. Construction registers with the shared broadcast receiver manager, reads its current
 * battery extras and marks it not idle; release undoes the registration and sets it idle again.
 * Battery and connectivity intents are routed to updateBattery and updateNetworkState, which push
 * to the view only on a real change. Each force flag stays set while the view reports a failed
 * update, so refresh can retry later.
 */
package com.tencent.mtt.video.internal.player.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Bundle;

import com.tencent.common.http.Apn;
import com.tencent.common.resources.TESResources;
import com.tencent.common.utils.LogUtils;
import com.tencent.mtt.video.internal.engine.BroadcastListener;
import com.tencent.mtt.video.internal.engine.VideoManager;
import com.tencent.mtt.video.internal.player.ui.controls.VideoMediaControllerView;

public class SystemStatusController implements BroadcastListener {
  VideoMediaControllerView uiController;
  private int networkType = -1;
  private boolean forceNetworkUpdate = true;
  /**
   * Last values pushed, compared against each new reading; the force flags start true so the first
   * reading reaches the UI.
   */
  private int batteryStatus = 3;
  private int batteryLevel = 100;
  private boolean forceBatteryUpdate = true;

  public SystemStatusController(VideoMediaControllerView ctrl) {
    VideoManager.getInstance().getBroadcastReceiverManager().addListener(this);
    uiController = ctrl;
    updateBattery(VideoManager.getInstance().getBroadcastReceiverManager().getBatteryExtras());
    VideoManager.getInstance().getBroadcastReceiverManager().setIdle(false);
  }

  public void release() {
    VideoManager.getInstance().getBroadcastReceiverManager().removeListener(this);
    VideoManager.getInstance().getBroadcastReceiverManager().setIdle(true);
  }

  @Override
  public void onBroadcastReceived(Intent intent) {
    if (intent != null) {
      LogUtils.d("H5VideoSystemStatusController", "onBroadcastReceived");
      if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction()))
        updateBattery(intent.getExtras());
      else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
        updateNetworkState();
    }
  }

  /**
   * Replays the cached battery state and re-queries the network, but only for parts whose last
   * push failed or has not happened yet.
   */
  public void refresh() {
    if (forceBatteryUpdate) {
      updateBatteryUi(batteryStatus, batteryLevel);
    }
    if (forceNetworkUpdate)
      updateNetworkState();
  }

  private void updateBattery(Bundle bundle) {
    int rlevel = -1, scale = -1, level = -1, status = 0;

    if (bundle == null) {
      LogUtils.d("H5VideoSystemStatusController", "extra null");
      return;
    }

    rlevel = bundle.getInt("level", -1);
    scale = bundle.getInt("scale", -1);
    status = bundle.getInt("status", 0);
    // Converts to a percentage, e.g. level 150 of scale 200 gives 75; a missing or invalid value
    // leaves -1, which is still passed on.
    if (rlevel >= 0 && scale > 0) {
      level = (rlevel * 100) / scale;
    }
    LogUtils.d("H5VideoSystemStatusController", "rawlevel=" + rlevel + ",scale=" + scale + ",level=" + level
        + ",status=" + status);
    updateBatteryUi(status, level);
  }

  private void updateBatteryUi(int status, int level) {
    boolean charge = status == BatteryManager.BATTERY_STATUS_CHARGING;
    boolean batteryChange = false;
    if (batteryStatus != status || forceBatteryUpdate) {
      batteryStatus = status;
      batteryChange = true;
    }

    // Level changes of 3 points or less are not stored: from a cached 50, a reading of 53 is
    // skipped and 54 is stored.
    if (Math.abs(level - batteryLevel) > 3 || forceBatteryUpdate) {
      batteryLevel = level;
      batteryChange = true;
    }

    LogUtils.d("H5VideoSystemStatusController", "updateBatteryUi = " + level + ",status = " + status);
    if (batteryChange) {
      // The view's boolean result decides whether the next update or refresh must push again
      // regardless of change.
      forceBatteryUpdate = !uiController.updateTopBar(level, charge);
    }

  }

  private static final int NETWORK_2G = 1;
  private static final int NETWORK_3G = 2;
  private static final int NETWORK_4G = 3;
  private static final int NETWORK_WIFI = 4;
  private static final int NETWORK_UNKNOWN = 5;
  private static final int NETWORK_NON = 0;

  private void updateNetworkState() {
    int network = NETWORK_NON; // 0:无网络 1:2G 2:3G 3:4G 4:WIFI 5:UNKNOWN
    // Checked in this order, so wifi wins over any mobile mode; a connection matching no mode maps
    // to NETWORK_UNKNOWN.
    if (Apn.isWifiMode()) {
      network = NETWORK_WIFI;
    } else if (Apn.is3GMode()) {
      network = NETWORK_3G;
    } else if (Apn.is2GMode()) {
      network = NETWORK_2G;
    } else if (Apn.is4GMode()) {
      network = NETWORK_4G;
    } else {
      if (Apn.isNetworkConnected()) {
        network = NETWORK_UNKNOWN;
      } else
        network = NETWORK_NON;
    }

    // The cached type is updated even if the view rejects the icon; forceNetworkUpdate then makes
    // the next check push again.
    if (networkType != network || forceNetworkUpdate) {
      updateNetworkIcon(network);
      networkType = network;
    }
  }

  private void updateNetworkIcon(int network) {
    Drawable bg = null;
    switch (network) {
    case NETWORK_2G:
      bg = TESResources.getDrawable("video_network_2g");
      break;
    case NETWORK_3G:
      bg = TESResources.getDrawable("video_network_3g");
      break;
    case NETWORK_4G:
      bg = TESResources.getDrawable("video_network_4g");
      break;
    case NETWORK_WIFI:
      bg = TESResources.getDrawable("video_network_wifi");
      break;
    case NETWORK_NON:
    case NETWORK_UNKNOWN:
      // No network and unknown both show a transparent icon; an unexpected value passes a null
      // drawable to the view.
      bg = TESResources.getDrawable("video_transparent");
      break;
    default:
      break;
    }
    forceNetworkUpdate = !uiController.setTopBarStatusIcon(bg);
  }

}
