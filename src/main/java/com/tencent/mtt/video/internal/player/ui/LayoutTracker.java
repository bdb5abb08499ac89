package com.tencent.mtt.video.internal.player.ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A frame that tells its listener where the tracked child lies (in this frame's coordinates)
 * after each layout that moved it.
 */
public class LayoutTracker extends FrameLayout {
    public interface LayoutListener {
        void onPositionChanged(int l, int t, int r, int b);
    }

    private LayoutListener layoutListener;
    private final Rect position = new Rect();

    public LayoutTracker(Context context) {
        super(context);
    }

    // A new listener hears the last known position at once.
    public void setLayoutListener(LayoutListener listener) {
        layoutListener = listener;
        if (listener != null && !position.isEmpty()) {
            listener.onPositionChanged(position.left, position.top, position.right, position.bottom);
        }
    }

    // The child whose rectangle is reported; null reports the whole frame.
    protected View getTrackedView() {
        return null;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View v = getTrackedView();
        int l = v != null ? v.getLeft() : 0;
        int t = v != null ? v.getTop() : 0;
        int r = v != null ? v.getRight() : right - left;
        int b = v != null ? v.getBottom() : bottom - top;
        if (position.left != l || position.top != t || position.right != r || position.bottom != b) {
            position.set(l, t, r, b);
            if (layoutListener != null) {
                layoutListener.onPositionChanged(l, t, r, b);
            }
        }
    }
}
