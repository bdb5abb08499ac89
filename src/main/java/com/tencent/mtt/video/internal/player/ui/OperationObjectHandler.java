/*
 * Takes each MSG_OPEN_URL message on the looper the handler was built with and passes the url,
 * open type and extras of its OpenUrlParams to the owner's operation controller.
 */
package com.tencent.mtt.video.internal.player.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

// Opens on the main thread the urls the recommendation page asks for.
class OperationObjectHandler extends Handler {
    final VideoProductOperationObject owner;

    OperationObjectHandler(VideoProductOperationObject owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        // Messages with any other code are dropped without effect.
        if (msg.what == VideoProductOperationObject.MSG_OPEN_URL) {
            VideoProductOperationObject.OpenUrlParams p = (VideoProductOperationObject.OpenUrlParams) msg.obj;
            owner.mMyOpController.openUrl(p.url, p.openType, p.extras);
        }
    }
}
