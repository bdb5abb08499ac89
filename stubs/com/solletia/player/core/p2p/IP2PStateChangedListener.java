// Stand-in for the P2P download SDK: told when the engine's state changes (1 ready, 2 failed).
package com.solletia.player.core.p2p;

public interface IP2PStateChangedListener {
    void onP2PStateChanged(int state);
}
