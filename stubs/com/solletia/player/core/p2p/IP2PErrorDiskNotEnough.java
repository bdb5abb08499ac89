// Stand-in for the P2P download SDK: told when the engine's cache disk is too full to download.
package com.solletia.player.core.p2p;

public interface IP2PErrorDiskNotEnough {
    void onP2pErrorWithDiskNotEnough();
}
