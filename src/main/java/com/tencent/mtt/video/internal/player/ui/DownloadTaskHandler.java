package com.tencent.mtt.video.internal.player.ui;

import android.os.Handler;
import android.os.Message;

// Main-thread side of the recommendation page's download calls: a download was added (obj = its name)
// or an install started. Either ends the click guard so the page can take the next one.
class DownloadTaskHandler extends Handler {
    final VideoProductDownloadObject owner;

    DownloadTaskHandler(VideoProductDownloadObject owner) {
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case VideoProductDownloadObject.MSG_ADD_DOWNLOAD_TASK:
            owner.mMyMediaController.makeText((String) msg.obj);
            owner.mMyOpController.reportBehaviorStats();
            break;
        case VideoProductDownloadObject.MSG_INSTALL_DOWNLOAD_TASK:
            // the installer takes the screen
            owner.mMyOpController.dismissProductDialog();
            break;
        }
        owner.mIsClick = false;
    }
}
