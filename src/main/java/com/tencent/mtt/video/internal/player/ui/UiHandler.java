/*
 * Runs on the looper of the thread that constructs it, refreshing the VideoView for message code 1
 * and dropping every other code.
 */
package com.tencent.mtt.video.internal.player.ui;

import android.os.Handler;
import android.os.Message;

class UiHandler extends Handler {
    final VideoView videoView;

    UiHandler(VideoView videoView) {
        this.videoView = videoView;
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case 1:
                videoView.refresh();
                return;
            default:
                return;
        }
    }
}
