/*
 * Refreshes the control bar of the player's controlView whenever it is run.
 */
package com.tencent.mtt.video.internal.player;

class RefreshCtrlRunnable implements Runnable {
    private final H5VideoPlayer player;

    RefreshCtrlRunnable(H5VideoPlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        player.controlView.refreshControlBar();
    }
}
