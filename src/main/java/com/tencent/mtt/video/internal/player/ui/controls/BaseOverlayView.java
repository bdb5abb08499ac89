package com.tencent.mtt.video.internal.player.ui.controls;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.tencent.common.resources.TESResources;

/**
 * Base of the centre overlays (loading, error, big play button). The text sizes, colour and
 * margins are set before a subclass's own fields are initialised.
 */
public abstract class BaseOverlayView extends RelativeLayout {
    protected final int textSize = TESResources.getDimensionPixelSize("video_dp_14");
    protected final int smallTextSize = TESResources.getDimensionPixelSize("video_dp_12");
    protected final int textColor = TESResources.getColor("video_loading_text_normal");
    protected final int textMargin = TESResources.getDimensionPixelSize("video_dp_12");
    protected final int smallTextMargin = TESResources.getDimensionPixelSize("video_dp_8");
    protected final int wideTextMargin = TESResources.getDimensionPixelSize("video_dp_20");
    protected final int compactTextMargin = TESResources.getDimensionPixelSize("video_dp_6");
    protected View.OnClickListener clickListener;

    public BaseOverlayView(Context context) {
        super(context);
        // Subclasses draw in onDraw.
        setWillNotDraw(false);
    }

    public abstract void setState(int state);

    public abstract void setTexts(String errorText, String retryText, String endText, String cancelText);

    // Takes the controller's view mode (1, 3, 5, 8, 9); not ViewGroup's layout mode.
    @Override
    public void setLayoutMode(int viewMode) {
        applyLayout(viewMode);
    }

    public void applyLayout(int viewMode) {
    }

    public void setPercent(int percent) {
    }

    public void setTitle(String title) {
    }

    public void setMessage(String message) {
    }

    public void setBottomOffset(int offset) {
    }

    public int getPreferredWidth() {
        return getLayoutWidth();
    }

    public int getPreferredHeight() {
        return getLayoutHeight();
    }

    public int getLayoutWidth() {
        return getContentWidth();
    }

    public int getLayoutHeight() {
        return getContentHeight();
    }

    public int getContentWidth() {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    public int getContentHeight() {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }
}
