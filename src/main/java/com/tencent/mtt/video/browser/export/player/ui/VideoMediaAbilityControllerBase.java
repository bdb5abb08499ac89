/*
 * Base of the player's feature controllers. It keeps the context and media controller given at
 * construction and requires request. cancel and destory are left as empty hooks to override.
 */
package com.tencent.mtt.video.browser.export.player.ui;

import android.content.Context;

// a feature of the player controls (cache, collect, episodes, share, ...)
public abstract class VideoMediaAbilityControllerBase {
    public IH5VideoMediaController mMediaController;
    protected Context mContext;

    public VideoMediaAbilityControllerBase(Context context, IH5VideoMediaController mediaController) {
        mContext = context;
        mMediaController = mediaController;
    }

    public abstract void request(Object arg);

    public void cancel() {
    }

    public void destory() {
    }
}
