package com.tencent.mtt.video.internal.player.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.tencent.common.plugin.QBZipPluginSessionManager;
import com.tencent.mtt.video.internal.player.PlayerHost;

/**
 * Holds the video surface (a SurfaceView whose callbacks go to the player) and sizes it by frame
 * mode and video size: 1 original size (shrunk to fit), 2 fit inside keeping the aspect (the
 * default), 3 stretch to fill, 4 fill keeping the aspect (cropped). A black cover can hide the
 * surface until the first frame shows.
 */
public class VideoView extends LayoutTracker {
    static class SurfaceSize {
        // Last width the surface reported.
        int width;
        // Whether the view holds its surface (created and not yet destroyed).
        boolean created;
    }

    final PlayerHost player;
    final SurfaceView renderView;
    int currentMode = 2;
    // Size last measured for the render view; 1 while no surface exists.
    int surfaceWidth;
    int surfaceHeight;
    private final SurfaceSize surfaceSize = new SurfaceSize();
    private final SurfaceCallback surfaceCallback;
    private final UiHandler uiHandler = new UiHandler(this);
    private final DeferredUpdate deferredUpdate = new DeferredUpdate(this);
    private View placeholder;
    private SurfaceHolder outerHolder;
    private QBZipPluginSessionManager.DecodeType decodeType = QBZipPluginSessionManager.DecodeType.UNKNOW;
    private volatile int videoWidth;
    private volatile int videoHeight;
    // True once the first frame has shown, until play stops.
    private boolean started;

    public VideoView(Context context, PlayerHost player) {
        super(context);
        this.player = player;
        setBackgroundColor(Color.BLACK);
        renderView = new SurfaceView(context);
        surfaceCallback = new SurfaceCallback(surfaceSize, this);
        renderView.getHolder().addCallback(surfaceCallback);
        addView(renderView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public boolean isInitialized() {
        return started;
    }

    public void initFrameMode(int mode) {
        currentMode = mode;
    }

    public void setFrameMode(int mode) {
        applyMode(mode);
    }

    void applyMode(int mode) {
        currentMode = mode;
        requestLayout();
        invalidate();
    }

    void refresh() {
        applyMode(currentMode);
    }

    // May be called off the UI thread; the layout is redone on it.
    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        uiHandler.removeMessages(1);
        uiHandler.sendEmptyMessage(1);
    }

    public void onScreenModeChanging() {
        removeCallbacks(deferredUpdate);
        post(deferredUpdate);
    }

    /** Shows a black cover over the surface until the first frame. */
    public void showPlaceholder() {
        if (placeholder == null) {
            placeholder = new View(getContext());
            placeholder.setBackgroundColor(Color.BLACK);
        }
        if (placeholder.getParent() == null) {
            addView(placeholder, indexOfChild(renderView) + 1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    public void hideVideo() {
        showPlaceholder();
    }

    public void onVideoStart() {
        started = true;
        setBackgroundColor(Color.BLACK);
        if (placeholder != null && placeholder.getParent() == this) {
            removeView(placeholder);
        }
    }

    public void onStopPlay() {
        started = false;
        uiHandler.removeMessages(1);
        removeCallbacks(deferredUpdate);
    }

    public void onActive() {
        renderView.setKeepScreenOn(true);
        onScreenModeChanging();
    }

    public void onDeactive() {
        renderView.setKeepScreenOn(false);
    }

    /** A holder from outside, used as the display instead of this view's own surface. */
    public void setSurfaceHolder(SurfaceHolder holder, boolean reset) {
        outerHolder = holder == renderView.getHolder() ? null : holder;
        if (reset) {
            resetSurface();
        }
    }

    public SurfaceHolder getSurfaceHolder() {
        return outerHolder != null ? outerHolder : renderView.getHolder();
    }

    // A view that already holds its surface gets no second one: it goes on at once as if it came.
    public void setDecodeType(QBZipPluginSessionManager.DecodeType type, boolean apply) {
        decodeType = type;
        if (apply) {
            resetSurface();
            if (surfaceSize.created) {
                surfaceCallback.surfaceCreated(renderView.getHolder());
            }
        }
    }

    // Software decoders (own or P2P) draw 16-bit frames; hardware decoders pick their own format.
    void resetSurface() {
        boolean software = decodeType == QBZipPluginSessionManager.DecodeType.SOFTWARE
                || decodeType == QBZipPluginSessionManager.DecodeType.QVOD;
        renderView.getHolder().setFormat(software ? PixelFormat.RGB_565 : PixelFormat.OPAQUE);
    }

    public void release() {
        uiHandler.removeCallbacksAndMessages(null);
        removeCallbacks(deferredUpdate);
        renderView.getHolder().removeCallback(surfaceCallback);
        setLayoutListener(null);
        removeAllViews();
    }

    @Override
    protected View getTrackedView() {
        return renderView.getParent() == this ? renderView : null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (renderView.getParent() != this) {
            return;
        }
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        int vw = videoWidth;
        int vh = videoHeight;
        int rw = w;
        int rh = h;
        if (vw > 0 && vh > 0 && w > 0 && h > 0) {
            float fit = Math.min((float) w / vw, (float) h / vh);
            float scale;
            switch (currentMode) {
                case 1:
                    scale = Math.min(1f, fit);
                    break;
                case 3:
                    scale = 0;
                    break;
                case 4:
                    scale = Math.max((float) w / vw, (float) h / vh);
                    break;
                default:
                    scale = fit;
                    break;
            }
            if (scale > 0) {
                rw = Math.round(vw * scale);
                rh = Math.round(vh * scale);
            }
        }
        surfaceWidth = rw;
        surfaceHeight = rh;
        renderView.measure(MeasureSpec.makeMeasureSpec(rw, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(rh, MeasureSpec.EXACTLY));
    }
}
