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

/**
 * Draws a spinner bitmap turning about its centre, an optional upright overlay and bottom bitmap
 * under it, and one line of text below. Everything is centred horizontally. In state 11 a
 * percentage is drawn inside the spinner; in state 12 it is appended to the title instead.
 */
public class LoadingOverlay extends BaseOverlayView
{
  private static final int SPINNER_GAP = TESResources.getDimensionPixelSize("video_dp_7");
  /**
   * This is static, so every instance fills the same metrics object; read it only right after
   * filling it.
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
  private int state = -1;
  private int spinnerHeight = 0;
  private int spinnerWidth = 0;
  private int bottomHeight = 0;
  private int bottomWidth = 0;
  private boolean spinning = false;
  private float spinAngle = 0.0F;
  protected int percentColor = -1;
  protected int titleColor = textColor;
  private int textGap = 0;
  private int bitmapGap = 0;
  /**
   * Bound to the main looper, so the delayed redraw always invalidates on the UI thread.
   */
  private RedrawHandler redrawHandler = new RedrawHandler(Looper.getMainLooper());
  private int contentTop = 0;
  private Paint paint = new Paint();
  private Rect bitmapRect = new Rect();
  private float scale = 1.0F;
  StringBuilder textBuilder = new StringBuilder();
  Context context;

  public LoadingOverlay(Context paramContext, int paramInt)
  {
    super(paramContext);
    setBackgroundColor(0);
    this.context = paramContext;
    setId(22);
    resetStyle();
    // The state starts at -1, so this call always loads resources and sizes the layout unless -1
    // is passed.
    setState(paramInt);
  }

  public void resetStyle()
  {
    this.displayTextSize = textSize;
    this.percentTextSize = TESResources.getDimensionPixelSize("video_control_textsize_default");
    this.textGap = textMargin;
    this.bitmapGap = SPINNER_GAP;
    resetSpin();
  }

  /**
   * Any call, the reset included, turns on the redraw loop in drawContent; no code here turns it
   * off.
   */
  public void setSpinAngle(float paramFloat)
  {
    this.spinning = true;
    this.spinAngle = paramFloat;
    invalidate();
  }

  public void resetSpin()
  {
    setSpinAngle(0.0F);
  }

  @Override
  public void setPercent(int paramInt)
  {
    // A negative value clears the percentage; 37 gives "37%".
    if (paramInt >= 0)
      this.percentText = (paramInt + "%");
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
      if (this.textMeasurer == null)
        this.textMeasurer = new TextMeasurer(this.paint);
      this.textMeasurer.setTextSize(this.percentTextSize);
      // Kept so drawItems can centre the percentage inside the spinner.
      this.percentTextWidth = ((int)this.textMeasurer.measureText(this.percentText));
    }
  }

  @Override
  public int getContentWidth()
  {
    int i1 = 0;
    // The bottom bitmap only widens the content when a spinner is present.
    if (this.spinnerBitmap != null)
    {
      i1 = this.spinnerWidth;
      if (this.bottomBitmap != null)
        i1 = Math.max(i1, this.bottomWidth);
    }
    // Leaves room for a line of fifteen wide characters.
    return Math.max(i1, measureTextWidth("\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd", this.displayTextSize));
  }

  @Override
  public int getContentHeight()
  {
    int i1 = 0;
    if (this.spinnerBitmap != null)
    {
      i1 = this.spinnerHeight;
      if (this.bottomBitmap != null)
        i1 += this.bottomHeight + this.bitmapGap;
    }
    return i1 != 0 ? i1 + this.textGap + getTextHeight(this.displayTextSize) : i1;
  }

  public void updateContentTop()
  {
    // This depends on the view height, so it is refreshed on every layout. It goes negative when
    // the content is taller than the view; height 200 with content 121 gives 39.
    this.contentTop = ((getHeight() - getContentHeight()) / 2);
  }

  private void drawContent(Canvas paramCanvas)
  {
    drawItems(paramCanvas);
    // Keeps the spinner turning by redrawing every 20 ms.
    if (this.spinning)
    {
      // 6 degrees every 20 ms is 60 frames, about 1.2 s, per turn; the modulo keeps the angle
      // below 360.
      this.spinAngle += 6.0F;
      this.spinAngle %= 360.0F;
      // Dropping the pending message first keeps a single redraw queued however often onDraw runs.
      this.redrawHandler.removeMessages(0);
      this.redrawHandler.sendEmptyMessageDelayed(0, 20L);
    }
  }

  private void drawItems(Canvas paramCanvas)
  {
    int i1 = this.contentTop;
    if (this.spinnerBitmap != null)
    {
      this.paint.setColor(-1);
      this.paint.setAlpha(255);
      int i2 = (getWidth() - this.spinnerWidth) / 2;
      // Save and restore limit the rotation to the spinner, so the overlay is drawn upright on top
      // of it.
      paramCanvas.save();
      paramCanvas.rotate(this.spinAngle, this.spinnerWidth / 2 + i2, this.spinnerHeight / 2 + i1);
      drawBitmap(paramCanvas, this.paint, i2, i1, this.spinnerWidth, this.spinnerHeight, this.spinnerBitmap, true);
      paramCanvas.restore();
      if (this.overlayBitmap != null)
        drawBitmap(paramCanvas, this.paint, i2, i1, this.spinnerWidth, this.spinnerHeight, this.overlayBitmap, true);
      i1 = this.spinnerHeight + i1;
      if (this.bottomBitmap != null)
      {
        int i3 = i1 + this.bitmapGap;
        int i4 = (getWidth() - this.bottomWidth) / 2;
        drawBitmap(paramCanvas, this.paint, i4, i3, this.bottomWidth, this.bottomHeight, this.bottomBitmap, true);
        i1 = this.bottomHeight + i3;
      }
      if ((this.state == 11) && (this.percentText != null))
      {
        this.paint.setColor(this.percentColor);
        this.paint.setTextSize(this.percentTextSize);
        // Placed from contentTop, not i1, so it stays inside the spinner. The text size stands in
        // for the line height, so 20 px text in a 60 px spinner starts 20 px down.
        drawText(paramCanvas, this.paint, (this.spinnerWidth - this.percentTextWidth) / 2 + i2, this.contentTop + (this.spinnerHeight - this.percentTextSize) / 2, this.percentText);
      }
    }
    if (this.displayText != null)
    {
      int i2 = this.textGap + i1;
      this.paint.setColor(this.titleColor);
      this.paint.setTextSize(this.displayTextSize);
      drawText(paramCanvas, this.paint, (getWidth() - this.displayTextWidth) / 2, i2, this.displayText);
    }
  }

  /**
   * Recycled bitmaps are skipped because drawing one throws. The whole bitmap is scaled into the
   * given box, and filtering is switched back off because the paint is shared.
   */
  public void drawBitmap(Canvas paramCanvas, Paint paramPaint, int paramLeft, int paramTop, int paramWidth, int paramHeight, Bitmap paramBitmap, boolean paramFilter)
  {
    if ((paramBitmap != null) && (!paramBitmap.isRecycled()))
    {
      this.bitmapRect.set(paramLeft, paramTop, paramLeft + paramWidth, paramTop + paramHeight);
      if (paramFilter)
      {
        paramPaint.setFilterBitmap(true);
        paramCanvas.drawBitmap(paramBitmap, null, this.bitmapRect, paramPaint);
        paramPaint.setFilterBitmap(false);
      }
      else
      {
        paramCanvas.drawBitmap(paramBitmap, null, this.bitmapRect, paramPaint);
      }
    }
  }

  public void drawText(Canvas paramCanvas, Paint paramPaint, float paramX, float paramY, String paramString)
  {
    paramPaint.setAntiAlias(true);
    paramPaint.setTextAlign(Paint.Align.LEFT);
    paramPaint.setStyle(Paint.Style.FILL);
    paramPaint.getFontMetricsInt(fontMetrics);
    // paramY is the top of the text; subtracting the negative ascent turns it into the baseline.
    paramCanvas.drawText(paramString, paramX, paramY - paramPaint.ascent(), paramPaint);
    paramPaint.setAntiAlias(false);
  }

  @Override
  protected void onLayout(boolean paramBoolean, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    super.onLayout(paramBoolean, paramInt1, paramInt2, paramInt3, paramInt4);
    updateContentTop();
  }

  @Override
  protected void onDraw(Canvas paramCanvas)
  {
    super.onDraw(paramCanvas);
    drawContent(paramCanvas);
  }

  public void recalcScale()
  {
    // Sizes are the bitmap pixels times the scale, truncated: 75 px at 0.8 gives 60. Call this
    // again whenever the scale or a bitmap changes.
    this.spinnerWidth = (this.spinnerBitmap != null ? (int)(this.spinnerBitmap.getWidth() * this.scale) : 0);
    this.spinnerHeight = (this.spinnerBitmap != null ? (int)(this.spinnerBitmap.getHeight() * this.scale) : 0);
    this.bottomWidth = (this.bottomBitmap != null ? (int)(this.bottomBitmap.getWidth() * this.scale) : 0);
    this.bottomHeight = (this.bottomBitmap != null ? (int)(this.bottomBitmap.getHeight() * this.scale) : 0);
    this.bitmapGap = ((int)(SPINNER_GAP * this.scale));
  }

  @Override
  public void setState(int paramInt)
  {
    if (paramInt != this.state)
    {
      if (paramInt == 11)
      {
        this.spinnerBitmap = TESResources.getBitmap("video_loading_fg_normal");
        this.overlayBitmap = null;
        this.bottomBitmap = null;
        recalcScale();
      }
      else
      {
        recalcScale();
      }
      // The view is only resized when it already has layout params from a parent.
      ViewGroup.LayoutParams localLayoutParams = getLayoutParams();
      if (localLayoutParams != null)
      {
        localLayoutParams.width = getContentWidth();
        localLayoutParams.height = getContentHeight();
        setLayoutParams(localLayoutParams);
      }
      this.state = paramInt;
    }
  }

  @Override
  public void setTitle(String paramString)
  {
    this.title = paramString;
    String str;
    if ((this.state == 12) && (!TextUtils.isEmpty(this.percentText)))
    {
      this.textBuilder.setLength(0);
      this.textBuilder.append(this.title).append(" ").append(this.percentText);
      str = this.textBuilder.toString();
    }
    else
    {
      str = this.title;
    }
    setDisplayText(str);
  }

  /**
   * The height is recomputed only when the text switches between empty and non-empty. The width
   * only grows, so a shorter text never narrows the view.
   */
  private void setDisplayText(String paramString)
  {
    ViewGroup.LayoutParams localLayoutParams = getLayoutParams();
    if (localLayoutParams != null)
    {
      boolean wasEmpty = TextUtils.isEmpty(this.displayText);
      // The height only changes when the text appears or disappears.
      boolean heightChanged = TextUtils.isEmpty(paramString) ^ wasEmpty;
      if (heightChanged)
        localLayoutParams.height = getContentHeight();
      int i1 = measureTextWidth(paramString, this.displayTextSize);
      boolean widthChanged = localLayoutParams.width < i1;
      if (widthChanged)
        localLayoutParams.width = i1;
      if ((widthChanged) || (heightChanged))
        setLayoutParams(localLayoutParams);
    }
    this.displayText = paramString;
    if (this.displayText != null)
    {
      if (this.textMeasurer == null)
        this.textMeasurer = new TextMeasurer(this.paint);
      this.textMeasurer.setTextSize(this.displayTextSize);
      this.displayTextWidth = ((int)this.textMeasurer.measureText(this.displayText));
    }
  }

  private int measureTextWidth(String paramString, int paramInt)
  {
    this.paint.setAntiAlias(true);
    this.paint.setTextAlign(Paint.Align.LEFT);
    this.paint.setStyle(Paint.Style.FILL);
    this.paint.getFontMetricsInt(fontMetrics);
    if (this.textMeasurer == null)
      this.textMeasurer = new TextMeasurer(this.paint);
    this.textMeasurer.setTextSize(paramInt);
    int i1 = (int)this.textMeasurer.measureText(paramString);
    this.paint.setAntiAlias(false);
    return i1;
  }

  private int getTextHeight(int paramInt)
  {
    this.paint.setTextSize(paramInt);
    this.paint.getFontMetricsInt(fontMetrics);
    this.paint.setAntiAlias(true);
    // Ascent is negative, so this is the full line height: ascent -19 and descent 5 give 24. The
    // paint is left at the given size.
    return (int)Math.ceil((double)fontMetrics.descent - fontMetrics.ascent);
  }

  @Override
  public void setTexts(String paramString1, String paramString2, String paramString3, String paramString4)
  {
  }

  @Override
  public void setLayoutMode(int paramInt)
  {
    // Mode 1 shrinks the bitmaps to 80% with the small text gap; the other listed modes use full
    // size. Any mode, listed or not, resizes the layout params in place.
    switch (paramInt)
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

  /**
   * Any message invalidates the view; drawContent only ever sends what = 0.
   */
  class RedrawHandler extends Handler
  {
    public RedrawHandler(Looper paramLooper)
    {
      super(paramLooper);
    }

    @Override
    public void handleMessage(Message paramMessage)
    {
      LoadingOverlay.this.invalidate();
    }
  }
}
