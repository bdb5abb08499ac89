/*
 * Restarts the downward volume-hand pass whenever the upward pass ends, so VolumeHintListener
 * counts every downward pass.
 */
package com.tencent.mtt.video.internal.player.ui.base;

import android.view.animation.Animation;

class VolumeLoopListener extends GestureHintView.NoOpAnimationListener {
	private final GestureHintView hintView;

	VolumeLoopListener(GestureHintView gestureHintView) {
		gestureHintView.super();
		this.hintView = gestureHintView;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		hintView.volumeHand.startAnimation(hintView.volumeAnimation);
	}
}
