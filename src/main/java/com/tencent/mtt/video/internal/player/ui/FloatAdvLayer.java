/*
 * Hosts a provider-supplied floating ad view in a lazily created frame container attached to the
 * host controller, placed by a top margin derived from layout callbacks. reqShowFloatAdv stores
 * the provider, creates and shows the container, then swaps in the provider's view; reqHideAdv
 * hides it only for that same provider. Nothing is shown until onPositionChanged has produced a
 * non-negative margin.
 */
package com.tencent.mtt.video.internal.player.ui;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;

import com.tencent.common.resources.TESResources;
import com.tencent.mtt.video.browser.export.player.ui.IFloatAdvController;
import com.tencent.mtt.video.browser.export.player.ui.IFloatAdvProvider;

public class FloatAdvLayer implements IFloatAdvController, BatteryVisibilityListener, LayoutTracker.LayoutListener {
  H5VideoMediaController host;
  private FrameLayout container;

  public FloatAdvLayer(Context context, H5VideoMediaController hostView) {
    host = hostView;
  }

  private void ensureContainer() {
    if (container == null) {
      container = new FrameLayout(host.getApplicationContext());
      container.setId(61);

      container.setBackgroundDrawable(TESResources.getDrawable("video_bar_bg"));
    }
    // Re-adds a detached container, reusing its earlier layout params so a previously applied top
    // margin survives.
    if (container.getParent() == null) {
      android.widget.FrameLayout.LayoutParams lp = (LayoutParams) container.getLayoutParams();
      if (lp == null) {
        lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, barHeight);
      }
      host.addControlView(container, lp);
    }
  }

  private void showContainer() {
    if (advTopMargin >= 0) {
      ensureContainer();
      container.setVisibility(View.VISIBLE);
      applyTopMargin();
    }
  }

  private void hideContainer() {
    if (container != null && container.getParent() != null) {
      container.setVisibility(View.GONE);
    }
  }

  int barHeight = TESResources.getDimensionPixelSize("video_dp_35");
  /**
   * -1 means no position is known yet, so showContainer does nothing until onPositionChanged sets
   * a margin.
   */
  int advTopMargin = -1;

  @Override
  public void onVisibilityChanged(boolean visibility) {
  }

  private void applyTopMargin() {
    if (advTopMargin >= 0 && container != null) {
      LayoutParams lp = (LayoutParams) container.getLayoutParams();

      // Only resets params when the margin differs, avoiding a needless relayout.
      if (lp != null && lp.topMargin != advTopMargin) {
        lp.topMargin = advTopMargin;
        container.setLayoutParams(lp);
      }
    }
  }

  @Override
  public void onPositionChanged(int l, int t, int r, int b) {
    // Zero or negative heights are ignored. When the tracked area is at least as tall as the host,
    // the bar sits inside its bottom edge (b=1000, barHeight=70 gives 930); otherwise it sits just
    // below it, at b.
    if (b - t > 0) {
      if ((b - t) >= host.getHeight()) {
        advTopMargin = b - barHeight;
      } else {
        advTopMargin = b;
      }
      applyTopMargin();

    }
  }

  IFloatAdvProvider advProvider;

  @Override
  public void reqShowFloatAdv(IFloatAdvProvider opProvider) {
    if (opProvider == null) {
      return;
    }
    advProvider = opProvider;
    View v = opProvider.getFloatAdvView();
    if (v != null) {
      showContainer();
      showAdvView(v);
    }
  }

  private void showAdvView(View v) {
    if (v != null && container != null) {
      // Only one ad view is kept; any previous one is removed first.
      container.removeAllViews();
      LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
      container.addView(v, lp);

    }
  }

  @Override
  public void reqHideAdv(IFloatAdvProvider opProvider) {
    // Reference comparison, so a hide request from another provider leaves the current ad visible.
    if (advProvider == opProvider) {
      hideContainer();
    }
  }

}
