/*
 * Restarts the rightward seek-hand pass whenever the leftward pass ends, so SeekHintListener sees
 * each new rightward pass.
 */
package com.tencent.mtt.video.internal.player.ui.base;

import android.view.animation.Animation;

class SeekLoopListener extends GestureHintView.NoOpAnimationListener {
	private final GestureHintView hintView;

	SeekLoopListener(GestureHintView gestureHintView) {
		gestureHintView.super();
		this.hintView = gestureHintView;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		hintView.seekHand.startAnimation(hintView.seekAnimation);
	}
}
