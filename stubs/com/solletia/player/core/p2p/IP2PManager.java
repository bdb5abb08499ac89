// Stand-in for the P2P download SDK: the engine that downloads content named by a 40-digit hash.
package com.solletia.player.core.p2p;

public interface IP2PManager {
    // 0 starting or released, 1 ready, 2 failed.
    int getState();

    void playStarted(String hash);

    void playStoped(String hash);

    void setCanUse3G(boolean canUse);

    int setFileIndexPosition(String hash, long pos);

    int queryDownloadRateByHash(String hash);

    void addP2PStateChangedListener(IP2PStateChangedListener listener);

    void removeP2PStateChangedListener(IP2PStateChangedListener listener);

    void addP2PErrorWithDiskFullListener(IP2PErrorDiskNotEnough listener);

    void removeP2PErrorWithDiskFullListener(IP2PErrorDiskNotEnough listener);

    void release();
}
