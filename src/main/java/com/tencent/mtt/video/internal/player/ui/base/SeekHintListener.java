/*
 * Handles the end of each rightward seek-hand pass: plays the leftward pass until three rightward
 * passes have run, then resets the count and dismisses the floating element.
 */
package com.tencent.mtt.video.internal.player.ui.base;

import android.view.animation.Animation;

class SeekHintListener extends GestureHintView.NoOpAnimationListener {
	private final GestureHintView hintView;

	SeekHintListener(GestureHintView gestureHintView) {
		gestureHintView.super();
		this.hintView = gestureHintView;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		hintView.seekRepeatCount++;
		if (hintView.seekRepeatCount < 3) {
			hintView.seekHand.startAnimation(hintView.seekReverseAnimation);
		} else {
			hintView.seekRepeatCount = 0;
			if (hintView.floatingElement != null) {
				hintView.floatingElement.dismiss();
			}
		}
	}
}
