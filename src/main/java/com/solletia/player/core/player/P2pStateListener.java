package com.solletia.player.core.player;

import com.solletia.player.core.p2p.IP2PStateChangedListener;
import com.tencent.common.utils.LogUtils;

/**
 * 
 * 
 *  listens to the state of the p2p manager
 *  and forwards state changes to the player
 * */
final class P2pStateListener implements IP2PStateChangedListener {
	public void onP2PStateChanged(int state) {
		LogUtils.d("NativePlayerWrapper.java", "onP2PStateChanged state: " + state);	
		
		// State 1 sends message 28 and state 2 sends error -100021. Other states are only logged.
		if (state == 1) {
			LogUtils.d("NativePlayerWrapper.java", "onP2PStateChanged P2P_STATE_INITED");
			NativePlayerWrapper.getInstance().sendPlayerMessage(NativePlayerN.E_P2P_STATE_INITED, 0);
		} else if (state == 2) {
			NativePlayerWrapper.getInstance().sendPlayerMessage(-100021, -100021);
		}
	}
}
