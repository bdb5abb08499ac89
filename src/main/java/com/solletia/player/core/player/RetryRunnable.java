package com.solletia.player.core.player;

import com.tencent.common.utils.LogUtils;

/**
 * 
 * waits until no player exit is pending, then restarts the p2p service;
 * after too many retries the player is torn down and the service restarted
 * */

class RetryRunnable implements Runnable {
	final NativePlayerWrapper owner;

	RetryRunnable(NativePlayerWrapper owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		
		LogUtils.d("NativePlayerWrapper.java", "WaittingRunnable:into,gRetryCount:" + NativePlayerWrapper.retryCount);
		
		// Checks are spaced 400 ms apart, so the forced path starts on the 12th run, about 4.4 s
		// in. It exits, releases and resets the player, then restarts the service.
		if (NativePlayerWrapper.retryCount > 10) {
			owner.handler.removeCallbacks(owner.retryRunnable);
			NativePlayerWrapper.retryCount = 0;
			owner.exitPlayer();
			owner.releasePlayer();
			owner.resetNativePlayer();
			NativePlayerWrapper.startP2pService(NativePlayerWrapper.context, NativePlayerWrapper.appKey);
			return;
		}
		// Once no exit is queued, the service restarts normally and the counter resets.
		if(owner.isExitIdle()) {
			owner.handler.removeCallbacks(owner.retryRunnable);
			NativePlayerWrapper.retryCount = 0;
			NativePlayerWrapper.startP2pService(NativePlayerWrapper.context, NativePlayerWrapper.appKey);
			return;
		}
		owner.handler.postDelayed(owner.retryRunnable, 400);
		NativePlayerWrapper.retryCount++;
	}
}
