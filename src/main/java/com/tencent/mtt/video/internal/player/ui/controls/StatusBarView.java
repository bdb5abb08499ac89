/*
 * Draws a status strip: a clock string centred in the view, a battery drawable against the right
 * edge and an optional status icon to its left, with a coloured level bar inside the battery when
 * not charging. Setters store the new value, rerun layoutTime or layoutIcons to recompute
 * positions and call postInvalidate, which may be called off the UI thread. Positions come from
 * the size captured in onLayout; before the first layout viewWidth and viewHeight are -1.
 */
package com.tencent.mtt.video.internal.player.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.tencent.common.resources.TESResources;

public class StatusBarView extends View
{
  private final int timeTextSize = TESResources.getDimensionPixelSize("video_system_time_text_size");
  private final int timeColor;
  private final int gap;
  /**
   * batteryLeft, batteryRight, batteryTop and batteryBottom bound the level bar, measured from the
   * battery drawable's top-left corner.
   */
  private final int batteryRight;
  private final int batteryTop;
  private final int batteryBottom;
  private final int batteryLeft;
  private final int batteryColor;
  private final Paint.FontMetricsInt fontMetrics;
  public String time;
  public int timeX;
  public int timeY;
  public Drawable statusIcon;
  public int iconX;
  public int iconY;
  private Drawable batteryDrawable;
  public boolean charging;
  /**
   * Left edge of the level bar in that battery-relative space; it starts at batteryLeft, which is
   * a full bar.
   */
  private int batteryFillLeft;
  public int batteryX;
  public int batteryY;
  private Paint textPaint;
  Paint measurePaint;
  private int viewWidth;
  private int viewHeight;
  Drawable chargingDrawable;
  Drawable borderDrawable;

  public StatusBarView(Context context)
  {
    super(context);
    this.timeColor = -1;
    this.gap = TESResources.getDimensionPixelSize("video_system_gap");
    this.batteryRight = TESResources.getDimensionPixelSize("video_system_battery_right");
    this.batteryTop = TESResources.getDimensionPixelSize("video_system_battery_top");
    this.batteryBottom = TESResources.getDimensionPixelSize("video_system_battery_bottom");
    this.batteryLeft = TESResources.getDimensionPixelSize("video_system_battery_left");
    this.batteryColor = TESResources.getColor("video_battery_color");
    this.fontMetrics = new Paint.FontMetricsInt();
    this.time = "00:00";
    this.timeX = 0;
    this.timeY = 0;
    this.statusIcon = null;
    this.iconX = 0;
    this.iconY = 0;
    this.batteryDrawable = null;
    this.charging = false;
    this.batteryFillLeft = this.batteryLeft;
    this.batteryX = 0;
    this.batteryY = 0;
    this.textPaint = new Paint();
    this.measurePaint = new Paint();
    // -1 until onLayout reports a real size.
    this.viewWidth = -1;
    this.viewHeight = -1;
    this.chargingDrawable = null;
    this.borderDrawable = null;
    setBackgroundColor(TESResources.getColor("video_system_status_bar_bg"));
    this.batteryDrawable = TESResources.getDrawable("video_battery_border");
  }

  public void setTime(String time)
  {
    // An unchanged time skips the remeasure and redraw.
    if (!this.time.equals(time))
    {
      this.time = time;
      layoutTime();
      postInvalidate();
    }
  }

  public void setStatusIcon(Drawable icon)
  {
    // Compared by reference, so only a different Drawable object triggers relayout.
    if (icon != this.statusIcon)
    {
      this.statusIcon = icon;
      layoutIcons();
      postInvalidate();
    }
  }

  public void setBatteryLevel(int batteryLevel, boolean charging)
  {
    // Levels are clamped to 0 to 100; with batteryLeft 2 and batteryRight 42, level 50 puts the
    // bar's left edge at 42 - 20 = 22.
    int level = Math.min(Math.max(0, batteryLevel), 100);
    // The fill grows leftwards from the right edge of the battery outline.
    this.batteryFillLeft = (this.batteryRight - (int)(level / 100.0F * (this.batteryRight - this.batteryLeft)));
    // The drawable is swapped and redrawn only when the charging flag flips; the bar position
    // above is stored either way.
    if (this.charging != charging)
    {
      Drawable drawable;
      if (charging)
      {
        // Both drawables are loaded on first use and kept.
        if (this.chargingDrawable == null)
          this.chargingDrawable = TESResources.getDrawable("video_battery_bg_charging");
        drawable = this.chargingDrawable;
      }
      else
      {
        if (this.borderDrawable == null)
          this.borderDrawable = TESResources.getDrawable("video_battery_border");
        drawable = this.borderDrawable;
      }
      // Positions only need recomputing when a different drawable, possibly of another size, is
      // installed.
      boolean drawableChanged = drawable != this.batteryDrawable;
      this.batteryDrawable = drawable;
      this.charging = charging;
      if (drawableChanged)
        layoutIcons();
      postInvalidate();
    }
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom)
  {
    super.onLayout(changed, left, top, right, bottom);
    // Positions depend only on size, so they are recomputed only when the layout changed.
    if (changed)
    {
      this.viewWidth = (right - left);
      this.viewHeight = (bottom - top);
      layoutTime();
      layoutIcons();
    }
  }

  private void layoutTime()
  {
    this.textPaint.setAntiAlias(true);
    this.textPaint.setTextSize(this.timeTextSize);
    this.textPaint.setColor(-1);
    int timeWidth = (int)this.textPaint.measureText(this.time);
    this.timeX = ((this.viewWidth - timeWidth) / 2);
    // timeY is the top of the text; onDraw turns it into a baseline by subtracting the ascent.
    this.timeY = ((this.viewHeight - getTextHeight(this.timeTextSize)) / 2);
  }

  private void layoutIcons()
  {
    int usedWidth = 0;
    if (this.batteryDrawable != null)
    {
      int width = this.batteryDrawable.getIntrinsicWidth();
      int height = this.batteryDrawable.getIntrinsicHeight();
      // The battery sits gap pixels in from the right edge and is vertically centred.
      this.batteryX = (this.viewWidth - width - this.gap);
      this.batteryY = ((this.viewHeight - height) / 2);
      this.batteryDrawable.setBounds(this.batteryX, this.batteryY, width + this.batteryX, height + this.batteryY);
      // usedWidth is the width the battery and its gap take from the right edge.
      usedWidth = this.viewWidth - this.batteryX;
    }
    // The status icon sits to the left of the battery.
    if (this.statusIcon != null)
    {
      int width = this.statusIcon.getIntrinsicWidth();
      int height = this.statusIcon.getIntrinsicHeight();
      // View 300, battery 30 and gap 8 give batteryX 262 and usedWidth 38, so a 20 px icon lands at 234.
      this.iconX = (this.viewWidth - usedWidth - width - this.gap);
      this.iconY = ((this.viewHeight - height) / 2);
      this.statusIcon.setBounds(this.iconX, this.iconY, width + this.iconX, height + this.iconY);
    }
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);
    this.textPaint.setAntiAlias(true);
    this.textPaint.setTextAlign(Paint.Align.LEFT);
    this.textPaint.setStyle(Paint.Style.FILL);
    // The battery fill below leaves its colour on the shared paint.
    this.textPaint.setColor(this.timeColor);
    this.textPaint.getFontMetricsInt(this.fontMetrics);
    canvas.drawText(this.time, this.timeX, this.timeY - this.textPaint.ascent(), this.textPaint);
    this.textPaint.setAntiAlias(false);
    if (this.statusIcon != null)
      this.statusIcon.draw(canvas);
    if (this.batteryDrawable != null)
    {
      this.batteryDrawable.draw(canvas);
      if (!this.charging)
      {
        this.textPaint.setColor(this.batteryColor);
        // Bar coordinates are offsets from the battery's origin; while charging, the charging
        // drawable is shown without a bar.
        canvas.drawRect(this.batteryX + this.batteryFillLeft, this.batteryY + this.batteryTop, this.batteryX + this.batteryRight, this.batteryY + this.batteryBottom, this.textPaint);
      }
    }
  }

  public int getTextHeight(int size)
  {
    this.measurePaint.setTextSize(size);
    this.measurePaint.getFontMetricsInt(this.fontMetrics);
    this.measurePaint.setAntiAlias(true);
    // ascent is negative, so this is the full line height, for example 5 - (-19) = 24.
    return (int)Math.ceil((double)this.fontMetrics.descent - this.fontMetrics.ascent);
  }
}
