/*
 * Builds an error overlay. A RelativeLayout centred in this view holds an icon, a hidden second
 * image below it, and a row of four texts below that image, chained left to right by RIGHT_OF
 * rules. The constructor's click listener goes only to the retry and cancel texts. setTexts fills
 * the row and hides each empty text, while applyLayout scales the icon and restyles the texts for
 * a layout mode. setState reloads the icon for type 14 and otherwise only records the type.
 */
package com.tencent.mtt.video.internal.player.ui.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.common.resources.TESResources;

public class ErrorView extends BaseOverlayView {
    TextView retryText;
    ImageView icon;
    RelativeLayout container;
    TextView errorText;
    TextView endText;
    TextView cancelText;
    ImageView overlayIcon;
    public final int iconMargin = TESResources.getDimensionPixelSize("video_dp_7");
    /**
     * Intrinsic size of the current icon drawable, or 0 when the drawable is missing; setScale
     * multiplies these.
     */
    private int iconWidth = 0;
    private int iconHeight = 0;
    private int overlayWidth = 0;
    private int overlayHeight = 0;
    /**
     * Starts at 14, so constructing with type 14 skips setState's reload; initLayout has already
     * loaded that same icon.
     */
    private int currentMode = 14;
    private Context context;

    /**
     * initLayout must run before setState, which writes into the icon and second image that
     * initLayout creates.
     */
    public ErrorView(Context context, View.OnClickListener retryListener, int type) {
        super(context);
        this.clickListener = retryListener;
        this.context = context;
        initLayout();
        setState(type);
    }

    public void initLayout() {
        setBackgroundColor(0);
        setId(23);
        this.container = new RelativeLayout(this.context);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-2, -2);
        // 13 is CENTER_IN_PARENT and 14 CENTER_HORIZONTAL, centring the whole group in this view.
        lp.addRule(13);
        lp.addRule(14);
        this.container.setLayoutParams(lp);
        this.container.setBackgroundColor(0);
        this.container.setId(11);
        addView(this.container);
        Drawable iconDrawable = TESResources.getDrawable("video_load_so_fialed");
        this.icon = new ImageView(this.context);
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(-2, -2);
        layout.addRule(14);
        // The relative rules below place views by these ids: 12 for the icon, 56 for the second
        // image and 13 to 16 for the four texts.
        this.icon.setId(12);
        this.icon.setLayoutParams(layout);
        this.icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        this.icon.setImageDrawable(iconDrawable);
        this.container.addView(this.icon);
        // A missing drawable gives 0 here, so setScale would size the icon to 0 × 0.
        this.iconWidth = iconDrawable != null ? iconDrawable.getIntrinsicWidth() : 0;
        this.iconHeight = iconDrawable != null ? iconDrawable.getIntrinsicHeight() : 0;
        this.overlayIcon = new ImageView(this.context);
        layout = new RelativeLayout.LayoutParams(-2, -2);
        layout.addRule(14);
        // Rule 3 is BELOW: the second image sits under the icon with iconMargin between them.
        layout.addRule(3, 12);
        layout.topMargin = this.iconMargin;
        this.overlayIcon.setBackgroundColor(0);
        this.overlayIcon.setId(56);
        this.overlayIcon.setLayoutParams(layout);
        this.overlayIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Starts GONE, and setState type 14 keeps it GONE.
        this.overlayIcon.setVisibility(8);
        this.container.addView(this.overlayIcon);
        this.iconWidth = iconDrawable != null ? iconDrawable.getIntrinsicWidth() : 0;
        this.iconHeight = iconDrawable != null ? iconDrawable.getIntrinsicHeight() : 0;
        int topMargin = TESResources.getDimensionPixelSize("video_dp_12");
        this.errorText = new TextView(this.context);
        layout = new RelativeLayout.LayoutParams(-2, -2);
        layout.topMargin = topMargin;
        // errorText has no horizontal rule, so it anchors the row at the left; each later text is
        // RIGHT_OF (rule 1) the one before, 13 → 14 → 15 → 16.
        layout.addRule(3, 56);
        this.errorText.setLayoutParams(layout);
        this.errorText.setGravity(17);
        this.errorText.setBackgroundColor(0);
        this.errorText.setText(TESResources.getString("video_download_so_failed_text"));
        this.errorText.setSingleLine(true);
        // Unit 0 is COMPLEX_UNIT_PX; textSize and textColor are inherited from BaseOverlayView.
        this.errorText.setTextSize(0, (float) this.textSize);
        this.errorText.setTextColor(this.textColor);
        this.errorText.setId(13);
        this.container.addView(this.errorText);
        this.retryText = new TextView(this.context);
        layout = new RelativeLayout.LayoutParams(-2, -2);
        layout.addRule(3, 56);
        layout.addRule(1, 13);
        layout.topMargin = topMargin;
        layout.leftMargin = TESResources.getDimensionPixelSize("video_loading_error_tips_gap");
        this.retryText.setLayoutParams(layout);
        this.retryText.setGravity(16);
        this.retryText.setBackgroundColor(0);
        this.retryText.setText(TESResources.getString("video_download_so_failed_retry"));
        this.retryText.setSingleLine(true);
        this.retryText.setTextSize(0, (float) this.textSize);
        this.retryText.setTextColor(TESResources.getColor("video_loading_error_tips_second_text_normal"));
        this.retryText.setId(14);
        this.retryText.setFocusable(true);
        // Retry (id 14) and cancel (id 16) share the constructor's listener; retry is the only
        // text made focusable.
        this.retryText.setOnClickListener(this.clickListener);
        this.container.addView(this.retryText);
        this.endText = new TextView(this.context);
        layout = new RelativeLayout.LayoutParams(-2, -2);
        layout.addRule(3, 56);
        layout.addRule(1, 14);
        layout.topMargin = topMargin;
        layout.leftMargin = TESResources.getDimensionPixelSize("video_loading_error_tips_gap");
        this.endText.setLayoutParams(layout);
        this.endText.setBackgroundColor(0);
        this.endText.setText(TESResources.getString("video_download_so_failed_end"));
        this.endText.setSingleLine(true);
        this.endText.setTextSize(0, (float) this.textSize);
        this.endText.setTextColor(this.textColor);
        this.endText.setId(15);
        this.container.addView(this.endText);
        this.cancelText = new TextView(this.context);
        layout = new RelativeLayout.LayoutParams(-2, -2);
        layout.addRule(3, 56);
        layout.addRule(1, 15);
        layout.topMargin = topMargin;
        layout.leftMargin = TESResources.getDimensionPixelSize("video_loading_error_tips_gap");
        this.cancelText.setLayoutParams(layout);
        this.cancelText.setBackgroundColor(0);
        this.cancelText.setText(TESResources.getString("video_download_so_failed_end"));
        this.cancelText.setSingleLine(true);
        this.cancelText.setTextSize(0, (float) this.textSize);
        this.cancelText.setTextColor(TESResources.getColor("video_loading_text_normal"));
        this.cancelText.setId(16);
        this.cancelText.setOnClickListener(this.clickListener);
        this.container.addView(this.cancelText);
    }

    @Override
    public void setBottomOffset(int offset) {
    }

    /**
     * Only type 14 does work. It reloads the icon, keeps the second image hidden, and refreshes
     * iconWidth and iconHeight so later setScale calls use the new size. Other types only update
     * currentMode, and repeating the current type does nothing.
     */
    @Override
    public void setState(int type) {
        int intrinsicHeight = 0;
        if (type != this.currentMode) {
            if (type == 14) {
                Drawable iconDrawable = TESResources.getDrawable("video_load_so_fialed");
                this.icon.setImageDrawable(iconDrawable);
                this.overlayIcon.setVisibility(8);
                this.iconWidth = iconDrawable != null ? iconDrawable.getIntrinsicWidth() : 0;
                if (iconDrawable != null) {
                    intrinsicHeight = iconDrawable.getIntrinsicHeight();
                }
                this.iconHeight = intrinsicHeight;
            }
            this.currentMode = type;
        }
    }

    @Override
    public void setMessage(String msg) {
    }

    /**
     * Returns WRAP_CONTENT (-2), as getLayoutWidth does, so the overlay takes the size of its
     * centred group.
     */
    @Override
    public int getLayoutHeight() {
        return -2;
    }

    @Override
    public int getLayoutWidth() {
        return -2;
    }

    @Override
    public void setTexts(String errorText, String retryText, String endText, String cancelText) {
        this.errorText.setText(errorText);
        this.retryText.setText(retryText);
        this.endText.setText(endText);
        this.cancelText.setText(cancelText);
        this.errorText.setVisibility(TextUtils.isEmpty(errorText) ? 8 : 0);
        this.retryText.setVisibility(TextUtils.isEmpty(retryText) ? 8 : 0);
        this.endText.setVisibility(TextUtils.isEmpty(endText) ? 8 : 0);
        this.cancelText.setVisibility(TextUtils.isEmpty(cancelText) ? 8 : 0);
    }

    /**
     * Sizes are truncated to int; for example, a 120 × 80 icon at 0.8 becomes 96 × 64. The second
     * image's top margin and size scale by the same factor, and null layout params are skipped.
     */
    public void setScale(float scale) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) this.icon.getLayoutParams();
        if (lp != null) {
            lp.width = (int) (((float) this.iconWidth) * scale);
            lp.height = (int) (((float) this.iconHeight) * scale);
        }
        lp = (RelativeLayout.LayoutParams) this.overlayIcon.getLayoutParams();
        if (lp != null) {
            lp.topMargin = (int) (((float) this.iconMargin) * scale);
            lp.width = (int) (((float) this.overlayWidth) * scale);
            lp.height = (int) (((float) this.overlayHeight) * scale);
        }
    }

    /**
     * Applies one pixel size and one top margin to all four texts so the row stays level.
     */
    public void setTextStyle(int textSize, int marginTop) {
        this.errorText.setTextSize(0, (float) textSize);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) this.errorText.getLayoutParams();
        if (lp != null) {
            lp.topMargin = marginTop;
        }
        this.retryText.setTextSize(0, (float) textSize);
        lp = (RelativeLayout.LayoutParams) this.retryText.getLayoutParams();
        if (lp != null) {
            lp.topMargin = marginTop;
        }
        this.endText.setTextSize(0, (float) textSize);
        lp = (RelativeLayout.LayoutParams) this.endText.getLayoutParams();
        if (lp != null) {
            lp.topMargin = marginTop;
        }
        this.cancelText.setTextSize(0, (float) textSize);
        lp = (RelativeLayout.LayoutParams) this.cancelText.getLayoutParams();
        if (lp != null) {
            lp.topMargin = marginTop;
        }
    }

    /**
     * Mode 1 shrinks the icons to 80% with the small text size and margin. Mode 3 keeps scale 1
     * with textMargin, while modes 5, 8 and 9 keep scale 1 with wideTextMargin. Any other mode
     * changes nothing. Sizes and margins are inherited from BaseOverlayView.
     */
    @Override
    public void applyLayout(int layoutMode) {
        switch (layoutMode) {
            case 1:
                setScale(0.8f);
                setTextStyle(this.smallTextSize, this.smallTextMargin);
                return;
            case 3:
                setScale(1.0f);
                setTextStyle(this.textSize, this.textMargin);
                return;
            case 8:
            case 5:
                setScale(1.0f);
                setTextStyle(this.textSize, this.wideTextMargin);
                return;
            case 9:
                setScale(1.0f);
                setTextStyle(this.textSize, this.wideTextMargin);
                return;
            default:
                return;
        }
    }
}
