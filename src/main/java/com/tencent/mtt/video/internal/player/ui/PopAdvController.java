package com.tencent.mtt.video.internal.player.ui;

import android.content.Context;

import com.tencent.mtt.video.browser.export.player.ui.IPopAdvController;

/**
 * The pop-up advert slot handed to the VIP provider. IPopAdvController gives the provider no call
 * yet, so no advert is ever put here and an orientation change has nothing to lay out again.
 */
public class PopAdvController implements IPopAdvController {
    final H5VideoMediaController controller;
    final Context context;

    public PopAdvController(H5VideoMediaController controller, Context context) {
        this.controller = controller;
        this.context = context;
    }

    public void refresh() {
    }
}
