package com.tencent.mtt.video.internal.player.ui.base;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * A horizontal seek bar: a track (a LayerDrawable whose background, secondaryProgress and
 * progress layers show the whole, the buffered and the played parts by level) and a thumb at
 * the played position. Dragging reports start, progress (fromUser true) and stop to the
 * listener; values set from code are not reported.
 */
public class VideoSeekBar extends View {
    public interface SeekBarListener {
        void onSeekProgress(VideoSeekBar bar, int progress, boolean fromUser);

        void onSeekStart(VideoSeekBar bar);

        void onSeekStop(VideoSeekBar bar);
    }

    private static final int[] PRESSED = {android.R.attr.state_pressed};
    private static final int[] NORMAL = {};

    private SeekBarListener listener;
    private Drawable track;
    private Drawable thumb;
    private int thumbInset;
    private boolean thumbVisible = true;
    private int minHeight = 1;
    private int maxHeight = Integer.MAX_VALUE;
    private int max = 100;
    private int progress;
    private int buffered;
    private boolean dragging;

    public VideoSeekBar(Context context) {
        super(context);
    }

    public void setSeekBarListener(SeekBarListener listener) {
        this.listener = listener;
    }

    public void setProgressMinHeight(int h) {
        minHeight = h;
    }

    public void setProgressMaxHeight(int h) {
        maxHeight = h;
    }

    public void setMaxProgress(int max) {
        this.max = Math.max(1, max);
        invalidate();
    }

    public void setThumbDrawable(Drawable d) {
        thumb = d;
        invalidate();
    }

    // Space kept free at each end of the track, so the thumb stays inside the view.
    public void setThumbInset(int inset) {
        thumbInset = inset;
        invalidate();
    }

    public void setTrackDrawable(Drawable d) {
        track = d;
        invalidate();
    }

    public void setThumbVisibility(int visibility) {
        thumbVisible = visibility == VISIBLE;
        invalidate();
    }

    // 0 lets the user seek; any other state shows the bar but ignores touches.
    public void updateSeekState(int state) {
        setEnabled(state == 0);
    }

    public void setProgressValue(int value) {
        progress = clamp(value);
        invalidate();
    }

    public void setBufferedValue(int value) {
        buffered = clamp(value);
        invalidate();
    }

    private int clamp(int v) {
        return Math.max(0, Math.min(max, v));
    }

    private int trackLeft() {
        return getPaddingLeft() + thumbInset;
    }

    private int trackRight() {
        return getWidth() - getPaddingRight() - thumbInset;
    }

    private void setLevel(int layerId, int value) {
        Drawable d = track instanceof LayerDrawable ? ((LayerDrawable) track).findDrawableByLayerId(layerId) : null;
        if (d != null) {
            d.setLevel((int) (10000L * value / max));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int left = trackLeft();
        int right = trackRight();
        int cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2;
        if (track != null && right > left) {
            int h = Math.max(minHeight, Math.min(maxHeight, getHeight() - getPaddingTop() - getPaddingBottom()));
            int top = cy - h / 2;
            setLevel(android.R.id.background, max);
            setLevel(android.R.id.secondaryProgress, buffered);
            setLevel(android.R.id.progress, progress);
            track.setBounds(left, top, right, top + h);
            track.draw(canvas);
        }
        if (thumb != null && thumbVisible) {
            thumb.setState(dragging ? PRESSED : NORMAL);
            int w = Math.max(0, thumb.getIntrinsicWidth());
            int h = Math.max(0, thumb.getIntrinsicHeight());
            int x = left + (int) ((long) Math.max(0, right - left) * progress / max);
            thumb.setBounds(x - w / 2, cy - h / 2, x - w / 2 + w, cy - h / 2 + h);
            thumb.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                setPressed(true);
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                if (listener != null) {
                    listener.onSeekStart(this);
                }
                trackTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    trackTouch(event);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        trackTouch(event);
                    }
                    dragging = false;
                    setPressed(false);
                    if (listener != null) {
                        listener.onSeekStop(this);
                    }
                }
                break;
        }
        invalidate();
        return true;
    }

    // Maps the touch x onto the track; only a changed value is reported.
    private void trackTouch(MotionEvent event) {
        int left = trackLeft();
        int width = trackRight() - left;
        if (width <= 0) {
            return;
        }
        int value = clamp((int) ((event.getX() - left) * max / width));
        if (value != progress) {
            progress = value;
            if (listener != null) {
                listener.onSeekProgress(this, value, true);
            }
        }
    }
}
