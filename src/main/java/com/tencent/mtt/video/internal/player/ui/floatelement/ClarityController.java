/*
 * Builds a floating list of the clarities the media controller reports, marks the current one and
 * shows it bottom-right through one FloatElement. Each request rebuilds the list, and an
 * H5VideoMediaController is told the list is showing. A tap dismisses the list and switches to the
 * tapped clarity's index.
 */
package com.tencent.mtt.video.internal.player.ui.floatelement;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.tencent.common.resources.TESResources;
import com.tencent.mtt.video.browser.export.player.ui.IH5VideoMediaController;
import com.tencent.mtt.video.browser.export.player.ui.VideoMediaAbilityControllerBase;
import com.tencent.mtt.video.internal.player.ui.H5VideoMediaController;

/**
 * Floats the list of the clarities the player reports (named video_clarity_N), the current one
 * marked, above the bottom bar; a tap switches to that clarity.
 */
public class ClarityController extends VideoMediaAbilityControllerBase implements View.OnClickListener {
    /**
     * Item ids are ITEM_ID plus the clarity index, so onClick gets the index back by subtracting;
     * e.g. id 1002 switches to clarity 2.
     */
    static final int ITEM_ID = 1000;
    private final FloatElement element;

    public ClarityController(Context context, IH5VideoMediaController mediaController) {
        super(context, mediaController);
        element = new FloatElement(mediaController);
    }

    // arg: the bottom bar's Rect, or null.
    @Override
    public void request(Object arg) {
        int count = mMediaController.getHDClarityCount();
        int current = mMediaController.getCurrentHDClarity();
        LinearLayout list = FloatElement.newList(mContext);
        for (int i = 0; i < count; i++) {
            FloatElement.addItem(list, TESResources.getString("video_clarity_" + i), ITEM_ID + i, i == current, this);
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.BOTTOM);
        if (arg instanceof Rect) {
            // Lifts the list to the bar's top edge: height 600 and bar top 520 give a margin of
            // 80; a top below the controller's height is clamped to 0.
            lp.bottomMargin = Math.max(0, mMediaController.getHeight() - ((Rect) arg).top);
        }
        element.show(list, lp);
        if (mMediaController instanceof H5VideoMediaController) {
            ((H5VideoMediaController) mMediaController).onMediaAbilityControllerShow(this);
        }
    }

    @Override
    public void onClick(View v) {
        cancel();
        mMediaController.doSwitchHDWithClarity(v.getId() - ITEM_ID);
    }

    @Override
    public void cancel() {
        element.dismiss();
    }
}
