/*
 * Forwards the P2P manager's disk-full error to the current NativePlayerWrapper as a player
 * message carrying -100020 as both id and argument.
 */
package com.solletia.player.core.player;

import com.solletia.player.core.p2p.IP2PErrorDiskNotEnough;
import com.tencent.common.utils.LogUtils;

final class DiskFullListener implements IP2PErrorDiskNotEnough {
	public void onP2pErrorWithDiskNotEnough() {
		LogUtils.d("NativePlayerWrapper.java", "E_P2P_DISK_FULL");
		NativePlayerWrapper.getInstance().sendPlayerMessage(-100020, -100020);
	}
}
