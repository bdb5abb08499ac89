package com.tencent.mtt.video.internal.player.ui.controls;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.common.resources.TESResources;
import com.tencent.mtt.video.internal.player.ui.base.StateImageView;

/**
 * A play button with a one-line title under it. The click listener goes to the button only, and
 * the title is not clickable.
 */
public class PlayButtonOverlay extends BaseOverlayView
{
  private StateImageView playButton;
  private TextView titleView;
  private Paint.FontMetricsInt fontMetrics = new Paint.FontMetricsInt();
  private int contentHeight = -1;
  private Context context;

  public PlayButtonOverlay(Context paramContext, View.OnClickListener paramOnClickListener)
  {
    super(paramContext);
    // Must be set before initViews, which hands it to the button.
    this.clickListener = paramOnClickListener;
    this.context = paramContext;
    setBackgroundColor(TESResources.getColor("video_transparent"));
    initViews();
  }

  public void initViews()
  {
    this.playButton = new StateImageView(this.context);
    // The title's BELOW rule refers to this id, so the two must match.
    this.playButton.setId(34);
    this.playButton.setDrawable("video_mid_play_fullscreen");
    this.playButton.setClickable(true);
    this.playButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    this.playButton.setOnClickListener(this.clickListener);
    // Sized to the image's own pixels; setLayoutMode rescales from that same size.
    RelativeLayout.LayoutParams localLayoutParams = new RelativeLayout.LayoutParams(this.playButton.getDrawableWidth(), this.playButton.getDrawableHeight());
    // Centered in the parent.
    localLayoutParams.addRule(13);
    addView(this.playButton, localLayoutParams);
    this.titleView = new TextView(this.context);
    this.titleView.setBackgroundColor(0);
    this.titleView.setTextColor(textColor);
    // Unit 0 is pixels, so textSize is taken as a pixel size.
    this.titleView.setTextSize(0, textSize);
    this.titleView.setClickable(false);
    // -2 is WRAP_CONTENT.
    RelativeLayout.LayoutParams localLayoutParams1 = new RelativeLayout.LayoutParams(-2, -2);
    // Below the play button, centered horizontally.
    localLayoutParams1.addRule(3, 34);
    localLayoutParams1.addRule(14);
    localLayoutParams1.topMargin = textMargin;
    addView(this.titleView, localLayoutParams1);
    this.contentHeight = (this.playButton.getDrawableHeight() + (textMargin + getTextHeight()) * 2);
  }

  private int getTextHeight()
  {
    this.titleView.getPaint().getFontMetricsInt(this.fontMetrics);
    return (int)Math.ceil((double)this.fontMetrics.descent - this.fontMetrics.ascent);
  }

  @Override
  public void setState(int paramInt)
  {
  }

  @Override
  public int getContentWidth()
  {
    // -2 leaves the width to WRAP_CONTENT.
    return -2;
  }

  @Override
  public int getContentHeight()
  {
    return this.contentHeight;
  }

  @Override
  public void setPercent(int paramInt)
  {
  }

  @Override
  public void setTitle(String paramString)
  {
    this.titleView.setText(paramString);
  }

  @Override
  public void setTexts(String paramString1, String paramString2, String paramString3, String paramString4)
  {
  }

  @Override
  public void setLayoutMode(int paramInt)
  {
    // Each case writes rule slots directly: 13 centres in the parent, 10 aligns to the parent top,
    // and 14 centres horizontally. -1 switches a rule on and 0 switches it off. Unlisted modes
    // change nothing.
    switch (paramInt)
    {
    case 1:
    {
      RelativeLayout.LayoutParams localLayoutParams = (RelativeLayout.LayoutParams)this.playButton.getLayoutParams();
      if (localLayoutParams != null)
      {
        int[] rules = localLayoutParams.getRules();
        rules[13] = -1;
        rules[10] = 0;
        rules[14] = 0;
        localLayoutParams.width = ((int)(this.playButton.getDrawableWidth() * 0.8F));
        localLayoutParams.height = ((int)(this.playButton.getDrawableHeight() * 0.8F));
      }
      RelativeLayout.LayoutParams localLayoutParams1 = (RelativeLayout.LayoutParams)this.titleView.getLayoutParams();
      if (localLayoutParams != null)
        localLayoutParams1.topMargin = smallTextMargin;
      // Set before contentHeight because getTextHeight measures the current paint.
      this.titleView.setTextSize(0, smallTextSize);
      this.contentHeight = ((int)(this.playButton.getDrawableHeight() * 0.8F) + (smallTextMargin + getTextHeight()) * 2);
      ViewGroup.LayoutParams localLayoutParams2 = getLayoutParams();
      if (localLayoutParams2 != null)
        localLayoutParams2.height = this.contentHeight;
      break;
    }
    case 3:
    {
      // The button moves to the top, centered horizontally.
      RelativeLayout.LayoutParams localLayoutParams = (RelativeLayout.LayoutParams)this.playButton.getLayoutParams();
      if (localLayoutParams != null)
      {
        int[] rules = localLayoutParams.getRules();
        rules[13] = 0;
        rules[10] = -1;
        rules[14] = -1;
        localLayoutParams.width = ((int)(this.playButton.getDrawableWidth() * 1.0F));
        localLayoutParams.height = ((int)(this.playButton.getDrawableHeight() * 1.0F));
      }
      RelativeLayout.LayoutParams localLayoutParams1 = (RelativeLayout.LayoutParams)this.titleView.getLayoutParams();
      if (localLayoutParams != null)
        localLayoutParams1.topMargin = compactTextMargin;
      this.titleView.setTextSize(0, textSize);
      // Only one margin and one text line are reserved in this mode.
      this.contentHeight = ((int)(this.playButton.getDrawableHeight() * 1.0F) + (compactTextMargin + getTextHeight()));
      ViewGroup.LayoutParams localLayoutParams2 = getLayoutParams();
      if (localLayoutParams2 != null)
        localLayoutParams2.height = this.contentHeight;
      break;
    }
    case 5:
    case 8:
    {
      RelativeLayout.LayoutParams localLayoutParams = (RelativeLayout.LayoutParams)this.playButton.getLayoutParams();
      if (localLayoutParams != null)
      {
        int[] rules = localLayoutParams.getRules();
        rules[13] = -1;
        rules[10] = 0;
        rules[14] = 0;
        localLayoutParams.width = this.playButton.getDrawableWidth();
        localLayoutParams.height = this.playButton.getDrawableHeight();
      }
      RelativeLayout.LayoutParams localLayoutParams1 = (RelativeLayout.LayoutParams)this.titleView.getLayoutParams();
      if (localLayoutParams != null)
        localLayoutParams1.topMargin = textMargin;
      this.titleView.setTextSize(0, textSize);
      this.contentHeight = (this.playButton.getDrawableHeight() + (textMargin + getTextHeight()) * 2);
      ViewGroup.LayoutParams localLayoutParams2 = getLayoutParams();
      if (localLayoutParams2 != null)
        localLayoutParams2.height = this.contentHeight;
      break;
    }
    case 9:
    {
      RelativeLayout.LayoutParams localLayoutParams = (RelativeLayout.LayoutParams)this.playButton.getLayoutParams();
      if (localLayoutParams != null)
      {
        int[] rules = localLayoutParams.getRules();
        rules[13] = -1;
        rules[10] = 0;
        rules[14] = 0;
        localLayoutParams.width = this.playButton.getDrawableWidth();
        localLayoutParams.height = this.playButton.getDrawableHeight();
      }
      RelativeLayout.LayoutParams localLayoutParams1 = (RelativeLayout.LayoutParams)this.titleView.getLayoutParams();
      if (localLayoutParams != null)
        localLayoutParams1.topMargin = textMargin;
      this.titleView.setTextSize(0, textSize);
      this.contentHeight = (this.playButton.getDrawableHeight() + (textMargin + getTextHeight()) * 2);
      ViewGroup.LayoutParams localLayoutParams2 = getLayoutParams();
      if (localLayoutParams2 != null)
        localLayoutParams2.height = this.contentHeight;
      break;
    }
    default:
      break;
    }
  }
}
