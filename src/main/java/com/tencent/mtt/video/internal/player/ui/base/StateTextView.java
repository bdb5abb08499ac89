/*
 * A TextView with the same four display states as the image variant, plus a separately managed
 * background drawable. setBackgroundDrawable is overridden to keep the drawable in a field instead
 * of the view background; layoutBackground centres it at the measured text width, and onDraw
 * paints it after the text. Press feedback swaps the text color and the drawable's alpha, and
 * selection replaces the drawable with a pressed-color tinted copy built once. Visibility combines
 * the state with an external value from setVisibilityState.
 */
package com.tencent.mtt.video.internal.player.ui.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.common.resources.TESResources;

public class StateTextView extends TextView {

	/**
	 * All four values are read once, when the class is first initialized.
	 */
	public final static int topBarTextSize;
	public final static int normalTextColor;
	public final static int iconPadding;
	private final static int pressedColor;
	static {
		normalTextColor = TESResources.getColor("video_topbar_text_normal");
		topBarTextSize = TESResources.getDimensionPixelSize("video_top_bar_text_size");
		iconPadding = TESResources.getDimensionPixelSize("video_dp_8");
		pressedColor = TESResources.getColor("video_btn_pressed");
	}

	public int pressedTextColor = -1;
	private int pressedAlpha = -1;
	/**
	 * Static scratch object, overwritten by every measureTextHeight call on any instance.
	 */
	private static Paint.FontMetricsInt fontMetrics = new Paint.FontMetricsInt();
	protected int state = Normal;
	private String label = null;

	/**
	 * Kept here instead of as the view background, so this view sizes, positions and draws it
	 * itself.
	 */
	protected Drawable backgroundDrawable = null;

	/**
	 * Background put back when the state returns to Normal; it is applied only if something has
	 * set it.
	 */
	protected Drawable selectedBackground = null;
	protected Drawable grayedBackground;
	private Paint paint = new Paint();
	private PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
	private int visibilityState = View.VISIBLE;

	public StateTextView(Context context) {
		super(context);

		setClickable(true);
		setTextColor(normalTextColor);
		setTextSize(TypedValue.COMPLEX_UNIT_PX, topBarTextSize);
		setGravity(Gravity.CENTER);
		setPressedAlpha(128);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// On release the text goes back to normalTextColor, even in the Selected state.
		if (pressedAlpha > 0 && state != Disabled) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				setTextColor(pressedTextColor);
				if (backgroundDrawable != null) {
					backgroundDrawable.setAlpha(pressedAlpha);
				}
				break;
			case MotionEvent.ACTION_UP:
				setTextColor(normalTextColor);
				if (backgroundDrawable != null) {
					backgroundDrawable.setAlpha(255);
				}
				break;
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	@Deprecated
	public void setBackgroundDrawable(Drawable background) {
		backgroundDrawable = background;
		// Positions the new drawable at once; before the first layout getWidth is 0, and onLayout
		// positions it again.
		layoutBackground();
	}

	/**
	 * 布局宽度设为内容宽度加左右留白
	 */
	public void adjustWidth(int minLeft, int minRight) {
		ViewGroup.LayoutParams params = getLayoutParams();
		if (params != null) {
			params.width = measureTextWidth() + minLeft + minRight;
		}
	}

	public void setPressedAlpha(int alpha) {
		pressedAlpha = alpha;
		// Same RGB as the normal text color with the alpha replaced, so 128 gives a
		// half-transparent version.
		pressedTextColor = Color.argb(pressedAlpha, Color.red(normalTextColor), Color.green(normalTextColor),
				Color.blue(normalTextColor));
	}

	public int measureTextWidth() {
		int width = 0;
		// Empty or null text gives 0 even when a background is set. A nine-patch stretches, so it
		// gets the text width plus iconPadding on both sides (50 px of text with 8 px padding
		// gives 66); other drawables use the larger of text width and intrinsic width.
		if (getText() != null && getText().length() != 0) {
			width = (int) getPaint().measureText(getText(), 0, getText().length());
			if (backgroundDrawable != null) {
				if (backgroundDrawable instanceof NinePatchDrawable) {
					width = Math.max(width, width + iconPadding * 2);
				} else {
					width = Math.max(width, backgroundDrawable.getIntrinsicWidth());
				}
			}
		}
		return width;
	}

	public int measureHeight() {
		return Math.max(measureTextHeight(), backgroundDrawable != null ? backgroundDrawable.getIntrinsicHeight() : 0);
	}

	private int measureTextHeight() {
		getPaint().getFontMetricsInt(fontMetrics);
		// ascent is negative, so descent minus ascent is the full line height.
		return (int) Math.ceil(fontMetrics.descent - fontMetrics.ascent);
	}

	protected void restoreBackground() {
		if (selectedBackground != null) {
			setBackgroundDrawable(selectedBackground);
		}
	}

	public static final int Normal = 0;
	public static final int Hidden = 1;
	public static final int Disabled = 2;
	public static final int Selected = 3;

	public boolean setState(int s) {
		boolean changed = false;

		if (s != state) {
			switch (s) {
			case Normal:
				setClickable(true);
				setTextColor(normalTextColor);
				restoreBackground();
				applyVisibility(View.VISIBLE);
				break;
			case Hidden:
				applyVisibility(View.GONE);
				break;
			case Disabled:
				// Calls super directly, so the view shows even when setVisibilityState asked for
				// GONE.
				super.setVisibility(View.VISIBLE);
				setClickable(false);
				setTextColor(Color.argb(76, Color.red(normalTextColor), Color.green(normalTextColor),
						Color.blue(normalTextColor)));
				if (backgroundDrawable != null) {
					backgroundDrawable.setAlpha(76);
				}
				break;
			case Selected:
				applyVisibility(View.VISIBLE);
				setClickable(true);
				setTextColor(pressedColor);
				// Built from whatever backgroundDrawable holds at the first selection and reused
				// after that; a null result clears the background through setBackgroundDrawable.
				if (grayedBackground == null) {
					grayedBackground = createGrayedDrawable();
				}
				setBackgroundDrawable(grayedBackground);
				break;
			}

			state = s;
			changed = true;
		}

		return changed;
	}

	public void setVisibilityState(int visibility) {
		visibilityState = visibility;
		super.setVisibility((state == Hidden) ? View.GONE : visibility);
	}

	protected void applyVisibility(int visibility) {
		setVisibility((visibilityState == View.GONE) ? View.GONE : visibility);
	}

	Rect textBounds = new Rect();
	int offsetX = 0;
	int offsetY = 0;

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		layoutBackground();
	}

	private void layoutBackground() {
		if (backgroundDrawable != null) {
			int w = measureTextWidth();
			int h = backgroundDrawable.getIntrinsicHeight();

			// Centres the drawable: a 100x40 view with 60 px text width and a 20 px drawable
			// height gives bounds (20, 11, 80, 31), the extra 1 px shifting it down.
			offsetX = (getWidth() - w) / 2;
			offsetY = (getHeight() - h) / 2 + 1;
			backgroundDrawable.setBounds(offsetX, offsetY, offsetX + w, offsetY + h);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The drawable is painted after the text, so it lands on top of it.
		super.onDraw(canvas);

		if (backgroundDrawable != null) {
			backgroundDrawable.draw(canvas);
		}
	}

	/**
	 * Same tinting as the image variant, at measureTextWidth by measureHeight. Empty text makes
	 * the width 0, so createBitmap throws and null is returned. The setBounds call also changes
	 * the source drawable's bounds.
	 */
	private Drawable createGrayedDrawable() {
		if (backgroundDrawable == null) {
			return null;
		}
		Drawable grayedDrawable = null;
		try {
			int w = measureTextWidth();
			int h = measureHeight();
			Bitmap pressedBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			if (pressedBitmap != null) {
				Canvas canvas = new Canvas(pressedBitmap);
				canvas.saveLayer(0, 0, w, h, null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
						| Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG
						| Canvas.CLIP_TO_LAYER_SAVE_FLAG);
				backgroundDrawable.setBounds(0, 0, w, h);
				backgroundDrawable.draw(canvas);
				paint.setXfermode(xfermode);
				paint.setColor(pressedColor);
				canvas.drawRect(0, 0, pressedBitmap.getWidth(), pressedBitmap.getHeight(), paint);
				canvas.restore();
				grayedDrawable = new BitmapDrawable(TESResources.getResources(), pressedBitmap);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return grayedDrawable;
	}
}
