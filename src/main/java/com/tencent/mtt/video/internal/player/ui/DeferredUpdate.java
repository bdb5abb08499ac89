/*
 * Runnable that re-applies the VideoView's current mode when run, reading the mode only at run
 * time.
 */
package com.tencent.mtt.video.internal.player.ui;

class DeferredUpdate implements Runnable {
    final VideoView videoView;

    DeferredUpdate(VideoView videoView) {
        this.videoView = videoView;
    }

    @Override
    public void run() {
        videoView.applyMode(videoView.currentMode);
    }
}
