package com.tencent.mtt.video.internal.player.ui;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.tencent.mtt.video.browser.export.player.ui.IPopAdvController;

/**
 * The pop-up advert slot handed to the VIP provider: the provider's view over the middle of the
 * player, half the screen each way; refresh() sizes it anew after a rotation.
 */
public class PopAdvController implements IPopAdvController {
    final H5VideoMediaController controller;
    final Context context;
    private View adv;

    public PopAdvController(H5VideoMediaController controller, Context context) {
        this.controller = controller;
        this.context = context;
    }

    @Override
    public void reqShowPopAdv(View view) {
        reqHidePopAdv();
        adv = view;
        if (adv != null) {
            controller.showAbsoluteView(adv, layoutParams());
        }
    }

    @Override
    public void reqHidePopAdv() {
        if (adv != null) {
            controller.dismissAbsoluteView(adv);
            adv = null;
        }
    }

    public void refresh() {
        if (adv != null) {
            adv.setLayoutParams(layoutParams());
        }
    }

    private FrameLayout.LayoutParams layoutParams() {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new FrameLayout.LayoutParams(dm.widthPixels / 2, dm.heightPixels / 2, Gravity.CENTER);
    }
}
