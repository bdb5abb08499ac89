/*
 * Draws a loading indicator made of a spinner bitmap rotated about its centre, an optional upright
 * overlay, a second bitmap below it and a line of display text under everything. In state 11 a
 * percentage is drawn inside the spinner; in state 12 it is appended to the title instead.
 * setState and setLayoutMode choose the bitmaps and the scale through recalcScale, then write
 * getContentWidth and getContentHeight into the layout params. onLayout centres that block
 * vertically, and each onDraw advances the angle and asks RedrawHandler for another invalidate 20
 * ms later, so the spinner keeps turning while spinning is set.
 */
package com.tencent.mtt.video.internal.player.ui.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.tencent.common.resources.TESResources;
import com.tencent.mtt.video.internal.player.ui.base.TextMeasurer;

public class LoadingOverlay extends BaseOverlayView
{
  /**
   * Unscaled gap between the spinner and the bottom bitmap; recalcScale derives bitmapGap from it.
   */
  private static final int SPINNER_GAP = TESResources.getDimensionPixelSize("video_dp_7");
  /**
   * Static, so every instance shares one scratch object; getFontMetricsInt refills it just before
   * getTextHeight reads it.
   */
  private static Paint.FontMetricsInt fontMetrics = new Paint.FontMetricsInt();
  private int displayTextWidth;
  private int displayTextSize;
  private TextMeasurer textMeasurer;
  private Bitmap spinnerBitmap;
  private Bitmap overlayBitmap;
  private Bitmap bottomBitmap;
  private String percentText;
  private int percentTextWidth;
  private int percentTextSize;
  private String title;
  private String displayText;
  /**
   * Starts at -1 so the constructor's setState runs its body for any initial state other than -1.
   */
  private int state = -1;
  private int spinnerHeight = 0;
  private int spinnerWidth = 0;
  private int bottomHeight = 0;
  private int bottomWidth = 0;
  private boolean spinning = false;
  private float spinAngle = 0.0F;
  /**
   * -1 as an ARGB colour int is opaque white.
   */
  protected int percentColor = -1;
  protected int titleColor = textColor;
  private int textGap = 0;
  private int bitmapGap = 0;
  private RedrawHandler redrawHandler = new RedrawHandler(Looper.getMainLooper());
  private int contentTop = 0;
  private Paint paint = new Paint();
  private Rect bitmapRect = new Rect();
  /**
   * Bitmap size multiplier set by setLayoutMode: 0.8 in mode 1, otherwise 1.
   */
  private float scale = 1.0F;
  StringBuilder textBuilder = new StringBuilder();
  Context context;

  public LoadingOverlay(Context context, int initialState)
  {
    super(context);
    setBackgroundColor(0);
    this.context = context;
    setId(22);
    // Text sizes and gaps must be set before setState, which sizes the layout params from them.
    resetStyle();
    setState(initialState);
  }

  public void resetStyle()
  {
    this.displayTextSize = textSize;
    this.percentTextSize = TESResources.getDimensionPixelSize("video_control_textsize_default");
    this.textGap = textMargin;
    this.bitmapGap = SPINNER_GAP;
    // Zeroes the angle; going through setSpinAngle also turns spinning on.
    resetSpin();
  }

  public void setSpinAngle(float angle)
  {
    this.spinning = true;
    this.spinAngle = angle;
    invalidate();
  }

  public void resetSpin()
  {
    setSpinAngle(0.0F);
  }

  @Override
  public void setPercent(int percent)
  {
    if (percent >= 0)
      this.percentText = (percent + "%");
    else
      this.percentText = "";
    // State 12 shows the percentage behind the title instead of inside the spinner.
    if ((this.state == 12) && (!TextUtils.isEmpty(this.percentText)))
    {
      this.textBuilder.setLength(0);
      this.textBuilder.append(this.title).append(" ").append(this.percentText);
      setDisplayText(this.textBuilder.toString());
    }
    else
    {
      // A cleared percentage leaves the title alone behind it.
      if (this.state == 12)
        setDisplayText(this.title);
      // The percentage width is needed to centre it inside the spinner in drawItems.
      if (this.textMeasurer == null)
        this.textMeasurer = new TextMeasurer(this.paint);
      this.textMeasurer.setTextSize(this.percentTextSize);
      this.percentTextWidth = ((int)this.textMeasurer.measureText(this.percentText));
    }
  }

  @Override
  public int getContentWidth()
  {
    int width = 0;
    // The bottom bitmap only counts when a spinner is present.
    if (this.spinnerBitmap != null)
    {
      width = this.spinnerWidth;
      if (this.bottomBitmap != null)
        width = Math.max(width, this.bottomWidth);
    }
    // Leaves room for a line of fifteen wide characters.
    return Math.max(width, measureTextWidth("\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd", this.displayTextSize));
  }

  @Override
  public int getContentHeight()
  {
    int height = 0;
    if (this.spinnerBitmap != null)
    {
      height = this.spinnerHeight;
      if (this.bottomBitmap != null)
        height += this.bottomHeight + this.bitmapGap;
    }
    // Text height is added only when there is a bitmap: spinner 60, bottom 20, gap 7, textGap 10
    // and a 24 px line give 60 + 20 + 7 + 10 + 24 = 121, while no spinner gives 0.
    return height != 0 ? height + this.textGap + getTextHeight(this.displayTextSize) : height;
  }

  public void updateContentTop()
  {
    // A 200 px view holding 121 px of content starts it at 39; content taller than the view gives
    // a negative top.
    this.contentTop = ((getHeight() - getContentHeight()) / 2);
  }

  private void drawContent(Canvas canvas)
  {
    drawItems(canvas);
    // Keeps the spinner turning by redrawing every 20 ms.
    if (this.spinning)
    {
      // At 6 degrees per 20 ms frame, a full turn takes 60 frames, about 1.2 s plus drawing time.
      this.spinAngle += 6.0F;
      this.spinAngle %= 360.0F;
      // Dropping any pending message first keeps repeated draws from stacking several timers.
      this.redrawHandler.removeMessages(0);
      this.redrawHandler.sendEmptyMessageDelayed(0, 20L);
    }
  }

  private void drawItems(Canvas canvas)
  {
    int y = this.contentTop;
    if (this.spinnerBitmap != null)
    {
      this.paint.setColor(-1);
      this.paint.setAlpha(255);
      // Centred horizontally; y then walks down past each item as it is drawn.
      int spinnerX = (getWidth() - this.spinnerWidth) / 2;
      // save and restore confine the rotation to the spinner, so the overlay drawn next stays
      // upright.
      canvas.save();
      canvas.rotate(this.spinAngle, this.spinnerWidth / 2 + spinnerX, this.spinnerHeight / 2 + y);
      drawBitmap(canvas, this.paint, spinnerX, y, this.spinnerWidth, this.spinnerHeight, this.spinnerBitmap, true);
      canvas.restore();
      if (this.overlayBitmap != null)
        drawBitmap(canvas, this.paint, spinnerX, y, this.spinnerWidth, this.spinnerHeight, this.overlayBitmap, true);
      y = this.spinnerHeight + y;
      if (this.bottomBitmap != null)
      {
        int bottomY = y + this.bitmapGap;
        int bottomX = (getWidth() - this.bottomWidth) / 2;
        drawBitmap(canvas, this.paint, bottomX, bottomY, this.bottomWidth, this.bottomHeight, this.bottomBitmap, true);
        y = this.bottomHeight + bottomY;
      }
      if ((this.state == 11) && (this.percentText != null))
      {
        this.paint.setColor(this.percentColor);
        this.paint.setTextSize(this.percentTextSize);
        // Placed from contentTop, not y, so it stays inside the spinner. The text size stands in
        // for the line height, so 20 px text in a 60 px spinner starts 20 px down.
        drawText(canvas, this.paint, (this.spinnerWidth - this.percentTextWidth) / 2 + spinnerX, this.contentTop + (this.spinnerHeight - this.percentTextSize) / 2, this.percentText);
      }
    }
    if (this.displayText != null)
    {
      // The text starts textGap below the last bitmap, or textGap below contentTop when there is
      // no spinner.
      int textY = this.textGap + y;
      this.paint.setColor(this.titleColor);
      this.paint.setTextSize(this.displayTextSize);
      drawText(canvas, this.paint, (getWidth() - this.displayTextWidth) / 2, textY, this.displayText);
    }
  }

  public void drawBitmap(Canvas paramCanvas, Paint paramPaint, int paramLeft, int paramTop, int paramWidth, int paramHeight, Bitmap paramBitmap, boolean paramFilter)
  {
    // Null or recycled bitmaps are skipped; the bitmap is stretched into the given rectangle.
    if ((paramBitmap != null) && (!paramBitmap.isRecycled()))
    {
      this.bitmapRect.set(paramLeft, paramTop, paramLeft + paramWidth, paramTop + paramHeight);
      if (paramFilter)
      {
        paramPaint.setFilterBitmap(true);
        paramCanvas.drawBitmap(paramBitmap, null, this.bitmapRect, paramPaint);
        // Filtering is switched off again because the paint is shared with later draws.
        paramPaint.setFilterBitmap(false);
      }
      else
      {
        paramCanvas.drawBitmap(paramBitmap, null, this.bitmapRect, paramPaint);
      }
    }
  }

  public void drawText(Canvas canvas, Paint paint, float x, float y, String text)
  {
    paint.setAntiAlias(true);
    paint.setTextAlign(Paint.Align.LEFT);
    paint.setStyle(Paint.Style.FILL);
    paint.getFontMetricsInt(fontMetrics);
    // y is the top of the text; subtracting the negative ascent turns it into the baseline.
    canvas.drawText(text, x, y - paint.ascent(), paint);
    paint.setAntiAlias(false);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom)
  {
    super.onLayout(changed, left, top, right, bottom);
    updateContentTop();
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);
    drawContent(canvas);
  }

  public void recalcScale()
  {
    // Sizes truncate, so at scale 0.8 a 60 px spinner becomes 48 px and the 7 px gap becomes 5; a
    // missing bitmap gives 0.
    this.spinnerWidth = (this.spinnerBitmap != null ? (int)(this.spinnerBitmap.getWidth() * this.scale) : 0);
    this.spinnerHeight = (this.spinnerBitmap != null ? (int)(this.spinnerBitmap.getHeight() * this.scale) : 0);
    this.bottomWidth = (this.bottomBitmap != null ? (int)(this.bottomBitmap.getWidth() * this.scale) : 0);
    this.bottomHeight = (this.bottomBitmap != null ? (int)(this.bottomBitmap.getHeight() * this.scale) : 0);
    this.bitmapGap = ((int)(SPINNER_GAP * this.scale));
  }

  @Override
  public void setState(int state)
  {
    // Setting the same state again does nothing.
    if (state != this.state)
    {
      if (state == 11)
      {
        // State 11 loads the spinner and drops the overlay and bottom bitmaps; other states keep
        // the current bitmaps and only rescale.
        this.spinnerBitmap = TESResources.getBitmap("video_loading_fg_normal");
        this.overlayBitmap = null;
        this.bottomBitmap = null;
        recalcScale();
      }
      else
      {
        recalcScale();
      }
      ViewGroup.LayoutParams localLayoutParams = getLayoutParams();
      // Without layout params, only the bitmaps and sizes change.
      if (localLayoutParams != null)
      {
        localLayoutParams.width = getContentWidth();
        localLayoutParams.height = getContentHeight();
        setLayoutParams(localLayoutParams);
      }
      this.state = state;
    }
  }

  @Override
  public void setTitle(String title)
  {
    this.title = title;
    String text;
    // Uses the same rule as setPercent, so in state 12 the title and the percentage combine
    // whichever of the two is set last.
    if ((this.state == 12) && (!TextUtils.isEmpty(this.percentText)))
    {
      this.textBuilder.setLength(0);
      this.textBuilder.append(this.title).append(" ").append(this.percentText);
      text = this.textBuilder.toString();
    }
    else
    {
      text = this.title;
    }
    setDisplayText(text);
  }

  private void setDisplayText(String text)
  {
    ViewGroup.LayoutParams localLayoutParams = getLayoutParams();
    if (localLayoutParams != null)
    {
      boolean wasEmpty = TextUtils.isEmpty(this.displayText);
      // The height only changes when the text appears or disappears.
      boolean heightChanged = TextUtils.isEmpty(text) ^ wasEmpty;
      if (heightChanged)
        localLayoutParams.height = getContentHeight();
      // The width only grows: a longer text widens the params, and a shorter one keeps the old
      // width.
      int width = measureTextWidth(text, this.displayTextSize);
      boolean widthChanged = localLayoutParams.width < width;
      if (widthChanged)
        localLayoutParams.width = width;
      if ((widthChanged) || (heightChanged))
        setLayoutParams(localLayoutParams);
    }
    // Stored after the params update, so wasEmpty above compares against the previous text.
    this.displayText = text;
    if (this.displayText != null)
    {
      if (this.textMeasurer == null)
        this.textMeasurer = new TextMeasurer(this.paint);
      this.textMeasurer.setTextSize(this.displayTextSize);
      this.displayTextWidth = ((int)this.textMeasurer.measureText(this.displayText));
    }
  }

  private int measureTextWidth(String text, int size)
  {
    // The measurer wraps this same paint, so these settings apply to the measurement;
    // anti-aliasing is switched off again before returning.
    this.paint.setAntiAlias(true);
    this.paint.setTextAlign(Paint.Align.LEFT);
    this.paint.setStyle(Paint.Style.FILL);
    this.paint.getFontMetricsInt(fontMetrics);
    if (this.textMeasurer == null)
      this.textMeasurer = new TextMeasurer(this.paint);
    this.textMeasurer.setTextSize(size);
    int width = (int)this.textMeasurer.measureText(text);
    this.paint.setAntiAlias(false);
    return width;
  }

  private int getTextHeight(int size)
  {
    this.paint.setTextSize(size);
    this.paint.getFontMetricsInt(fontMetrics);
    this.paint.setAntiAlias(true);
    // ascent is negative, so ascent -19 and descent 5 give 24; the paint keeps the new text size
    // and anti-aliasing afterwards.
    return (int)Math.ceil((double)fontMetrics.descent - fontMetrics.ascent);
  }

  @Override
  public void setTexts(String errorText, String retryText, String endText, String cancelText)
  {
  }

  @Override
  public void setLayoutMode(int viewMode)
  {
    // Mode 1 shrinks the bitmaps to 0.8 with the small text gap, mode 3 uses the compact gap, and
    // modes 5, 8 and 9 use full size with the normal gap; other modes change only the params
    // below.
    switch (viewMode)
    {
    case 1:
      this.scale = 0.8F;
      this.displayTextSize = textSize;
      this.textGap = smallTextMargin;
      recalcScale();
      break;
    case 3:
      this.scale = 1.0F;
      this.displayTextSize = textSize;
      this.textGap = compactTextMargin;
      recalcScale();
      break;
    case 5:
    case 8:
      this.scale = 1.0F;
      this.displayTextSize = textSize;
      this.textGap = textMargin;
      recalcScale();
      break;
    case 9:
      this.scale = 1.0F;
      this.displayTextSize = textSize;
      this.textGap = textMargin;
      recalcScale();
      break;
    default:
      break;
    }
    ViewGroup.LayoutParams localLayoutParams = getLayoutParams();
    if (localLayoutParams != null)
    {
      localLayoutParams.width = getContentWidth();
      localLayoutParams.height = getContentHeight();
    }
  }

  class RedrawHandler extends Handler
  {
    public RedrawHandler(Looper looper)
    {
      super(looper);
    }

    @Override
    public void handleMessage(Message msg)
    {
      // Every message, whatever its what, just triggers a redraw, and that redraw schedules the
      // next one.
      LoadingOverlay.this.invalidate();
    }
  }
}
