/*
 * Shows a play button drawable with the title in a TextView under it, both placed with
 * RelativeLayout rules; clicks on the button go to the listener given at construction.
 * getContentHeight reports a height computed in initViews and recomputed by setLayoutMode, which
 * moves, resizes and restyles the two children for each view mode. The width is always -2, wrap
 * content, and state, percentage and texts are ignored.
 */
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

public class PlayButtonOverlay extends BaseOverlayView
{
  private StateImageView playButton;
  private TextView titleView;
  private Paint.FontMetricsInt fontMetrics = new Paint.FontMetricsInt();
  private int contentHeight = -1;
  private Context context;

  public PlayButtonOverlay(Context context, View.OnClickListener listener)
  {
    super(context);
    // The listener must be stored before initViews, which attaches it to the button.
    this.clickListener = listener;
    this.context = context;
    setBackgroundColor(TESResources.getColor("video_transparent"));
    initViews();
  }

  public void initViews()
  {
    this.playButton = new StateImageView(this.context);
    this.playButton.setId(34);
    this.playButton.setDrawable("video_mid_play_fullscreen");
    this.playButton.setClickable(true);
    this.playButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    this.playButton.setOnClickListener(this.clickListener);
    // The button is sized to its drawable.
    RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(this.playButton.getDrawableWidth(), this.playButton.getDrawableHeight());
    // Centered in the parent.
    buttonParams.addRule(13);
    addView(this.playButton, buttonParams);
    this.titleView = new TextView(this.context);
    this.titleView.setBackgroundColor(0);
    this.titleView.setTextColor(textColor);
    // Unit 0 is COMPLEX_UNIT_PX, so the size is taken in pixels.
    this.titleView.setTextSize(0, textSize);
    this.titleView.setClickable(false);
    // -2 is WRAP_CONTENT for both dimensions.
    RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(-2, -2);
    // Below the play button, centered horizontally.
    titleParams.addRule(3, 34);
    titleParams.addRule(14);
    titleParams.topMargin = textMargin;
    addView(this.titleView, titleParams);
    // The text block is counted twice: an 80 px button, a 10 px margin and a 24 px line give 80 +
    // 2 × (10 + 24) = 148.
    this.contentHeight = (this.playButton.getDrawableHeight() + (textMargin + getTextHeight()) * 2);
  }

  private int getTextHeight()
  {
    // Reads the TextView's own paint, so the result follows its current text size; setLayoutMode
    // sets that size before calling this.
    this.titleView.getPaint().getFontMetricsInt(this.fontMetrics);
    return (int)Math.ceil((double)this.fontMetrics.descent - this.fontMetrics.ascent);
  }

  @Override
  public void setState(int state)
  {
  }

  @Override
  public int getContentWidth()
  {
    return -2;
  }

  @Override
  public int getContentHeight()
  {
    return this.contentHeight;
  }

  @Override
  public void setPercent(int percent)
  {
  }

  @Override
  public void setTitle(String title)
  {
    this.titleView.setText(title);
  }

  @Override
  public void setTexts(String errorText, String retryText, String endText, String cancelText)
  {
  }

  @Override
  public void setLayoutMode(int viewMode)
  {
    // Rules use the RelativeLayout verbs 13 centre in parent, 10 align parent top and 14 centre
    // horizontal; -1 is TRUE and 0 clears the rule.
    switch (viewMode)
    {
    case 1:
    {
      // Mode 1 keeps the button centred at 0.8 of its drawable size, with smaller title text and
      // margin.
      RelativeLayout.LayoutParams buttonParams = (RelativeLayout.LayoutParams)this.playButton.getLayoutParams();
      if (buttonParams != null)
      {
        int[] rules = buttonParams.getRules();
        rules[13] = -1;
        rules[10] = 0;
        rules[14] = 0;
        buttonParams.width = ((int)(this.playButton.getDrawableWidth() * 0.8F));
        buttonParams.height = ((int)(this.playButton.getDrawableHeight() * 0.8F));
      }
      RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams)this.titleView.getLayoutParams();
      if (buttonParams != null)
        titleParams.topMargin = smallTextMargin;
      this.titleView.setTextSize(0, smallTextSize);
      // An 80 px drawable gives 64 + 2 × (margin + line height).
      this.contentHeight = ((int)(this.playButton.getDrawableHeight() * 0.8F) + (smallTextMargin + getTextHeight()) * 2);
      // Only the height goes into the overlay's own params, since the width stays wrap content.
      ViewGroup.LayoutParams params = getLayoutParams();
      if (params != null)
        params.height = this.contentHeight;
      break;
    }
    case 3:
    {
      // The button moves to the top, centered horizontally.
      RelativeLayout.LayoutParams buttonParams = (RelativeLayout.LayoutParams)this.playButton.getLayoutParams();
      if (buttonParams != null)
      {
        int[] rules = buttonParams.getRules();
        rules[13] = 0;
        rules[10] = -1;
        rules[14] = -1;
        buttonParams.width = ((int)(this.playButton.getDrawableWidth() * 1.0F));
        buttonParams.height = ((int)(this.playButton.getDrawableHeight() * 1.0F));
      }
      RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams)this.titleView.getLayoutParams();
      if (buttonParams != null)
        titleParams.topMargin = compactTextMargin;
      this.titleView.setTextSize(0, textSize);
      // The text block is added once here, so the same sizes give 80 + 10 + 24 = 114.
      this.contentHeight = ((int)(this.playButton.getDrawableHeight() * 1.0F) + (compactTextMargin + getTextHeight()));
      ViewGroup.LayoutParams params = getLayoutParams();
      if (params != null)
        params.height = this.contentHeight;
      break;
    }
    // Modes 5 and 8, like mode 9 below, restore the centred full-size layout from initViews.
    case 5:
    case 8:
    {
      RelativeLayout.LayoutParams buttonParams = (RelativeLayout.LayoutParams)this.playButton.getLayoutParams();
      if (buttonParams != null)
      {
        int[] rules = buttonParams.getRules();
        rules[13] = -1;
        rules[10] = 0;
        rules[14] = 0;
        buttonParams.width = this.playButton.getDrawableWidth();
        buttonParams.height = this.playButton.getDrawableHeight();
      }
      RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams)this.titleView.getLayoutParams();
      if (buttonParams != null)
        titleParams.topMargin = textMargin;
      this.titleView.setTextSize(0, textSize);
      this.contentHeight = (this.playButton.getDrawableHeight() + (textMargin + getTextHeight()) * 2);
      ViewGroup.LayoutParams params = getLayoutParams();
      if (params != null)
        params.height = this.contentHeight;
      break;
    }
    case 9:
    {
      RelativeLayout.LayoutParams buttonParams = (RelativeLayout.LayoutParams)this.playButton.getLayoutParams();
      if (buttonParams != null)
      {
        int[] rules = buttonParams.getRules();
        rules[13] = -1;
        rules[10] = 0;
        rules[14] = 0;
        buttonParams.width = this.playButton.getDrawableWidth();
        buttonParams.height = this.playButton.getDrawableHeight();
      }
      RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams)this.titleView.getLayoutParams();
      if (buttonParams != null)
        titleParams.topMargin = textMargin;
      this.titleView.setTextSize(0, textSize);
      this.contentHeight = (this.playButton.getDrawableHeight() + (textMargin + getTextHeight()) * 2);
      ViewGroup.LayoutParams params = getLayoutParams();
      if (params != null)
        params.height = this.contentHeight;
      break;
    }
    default:
      break;
    }
  }
}
