package com.tencent.mtt.video.internal.player;

/** After the activity resumed: a floating window hidden meanwhile shows again. */
class ResumeCheckRunnable implements Runnable {
    private final H5VideoPlayer player;

    ResumeCheckRunnable(H5VideoPlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        if (!player.isPlayerDestroyed())
            player.screenController.resumeIfNeeded();
    }
}
