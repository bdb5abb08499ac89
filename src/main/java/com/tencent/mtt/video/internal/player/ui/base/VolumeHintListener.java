/*
 * Handles the end of each downward volume-hand pass: plays the upward pass until three downward
 * passes have run, then resets the count to zero and dismisses the floating element.
 */
package com.tencent.mtt.video.internal.player.ui.base;

import android.view.animation.Animation;

class VolumeHintListener extends GestureHintView.NoOpAnimationListener {
	private final GestureHintView hintView;

	VolumeHintListener(GestureHintView gestureHintView) {
		gestureHintView.super();
		this.hintView = gestureHintView;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		hintView.volumeRepeatCount++;
		if (hintView.volumeRepeatCount < 3) {
			hintView.volumeHand.startAnimation(hintView.volumeReverseAnimation);
		} else {
			hintView.volumeRepeatCount = 0;
			if (hintView.floatingElement != null) {
				hintView.floatingElement.dismiss();
			}
		}
	}
}
