package com.tencent.mtt.video.internal.player.ui.base;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A subtitle line over the video: white, centred, with a dark shadow so it reads on any picture.
 */
public class SubtitleTextView extends TextView {
    public SubtitleTextView(Context context) {
        super(context);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        setShadowLayer(3f, 1f, 1f, Color.BLACK);
        setBackgroundColor(Color.TRANSPARENT);
    }
}
