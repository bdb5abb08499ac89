package com.tencent.mtt.video.internal.player.ui.base;

import android.graphics.Paint;

/**
 * Measures text widths on a paint shared with its owner; setTextSize changes that paint.
 */
public class TextMeasurer {
    private final Paint paint;

    public TextMeasurer(Paint paint) {
        this.paint = paint;
    }

    public void setTextSize(int px) {
        paint.setTextSize(px);
    }

    // Null or empty text measures 0.
    public float measureText(String text) {
        return text == null || text.length() == 0 ? 0 : paint.measureText(text);
    }
}
