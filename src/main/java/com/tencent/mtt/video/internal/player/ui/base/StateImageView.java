/*
 * An ImageView that switches between four display states through setState and dims itself while
 * pressed. setState changes image, alpha, clickability and visibility together. Visibility goes
 * through applyVisibility, where an external GONE set by setVisibilityState overrides the state,
 * while setVisibilityState in turn keeps a Hidden view gone. The selected image is built lazily by
 * tinting the normal drawable with a shared pressed color.
 */
package com.tencent.mtt.video.internal.player.ui.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tencent.common.resources.TESResources;

/**
 * 状态ImageView，主要扩展:
 * <p>
 * 正常、隐藏、禁用、选中四种状态
 * <p>
 * 按下时降低透明度
 */
public class StateImageView extends ImageView {
	/**
	 * Read once when the class is first initialized, so resources must be resolvable by then.
	 */
	protected static final int pressedColor;
	static {
		pressedColor = TESResources.getColor("video_btn_pressed");
	}

	protected Drawable normalDrawable;
	protected Drawable selectedDrawable;
	/**
	 * Alpha (0 to 255) used while a finger is down; 0 or less turns press dimming off.
	 */
	protected int pressedAlpha = -1;
	protected int state = Normal;
	private Paint paint = new Paint();
	private PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
	private int visibilityState = View.VISIBLE;

	public StateImageView(Context context) {
		super(context);

		setClickable(true);
		setScaleType(ScaleType.CENTER);
		setBackgroundDrawable(TESResources.getDrawable("video_transparent"));
		setPressedAlpha(128);
	}

	public void setPressedAlpha(int alpha) {
		pressedAlpha = alpha;
	}

	public void setDrawable(String drawablename) {
		normalDrawable = TESResources.getDrawable(drawablename);
		setImageDrawable(normalDrawable);
	}

	/**
	 * 布局宽度设为图片宽度加左右留白
	 */
	public void adjustWidth(int minLeft, int minRight) {
		ViewGroup.LayoutParams params = getLayoutParams();
		if (params != null) {
			params.width = getDrawableWidth() + minLeft + minRight;
		}
	}

	@Override
	@Deprecated
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only DOWN and UP change alpha, and disabled views never dim; the default 128 is about
		// half opacity.
		if (pressedAlpha > 0 && state != Disabled) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				setAlpha(pressedAlpha);
				break;
			case MotionEvent.ACTION_UP:
				setAlpha(255);
				break;
			}
		}
		return super.onTouchEvent(event);
	}

	public int getDrawableWidth() {
		// Returns 0 with no drawable, otherwise the intrinsic width, which is -1 for drawables
		// without one.
		return (getDrawable() != null) ? getDrawable().getIntrinsicWidth() : 0;
	}

	public int getDrawableHeight() {
		return (getDrawable() != null) ? getDrawable().getIntrinsicHeight() : 0;
	}

	public static final int Normal = 0;
	public static final int Hidden = 1;
	public static final int Disabled = 2;
	public static final int Selected = 3;

	/**
	 * Returns true only when the state changes; requesting the current state re-applies nothing. A
	 * value outside the four constants matches no case but is still stored and reported as a
	 * change.
	 */
	public boolean setState(int s) {
		boolean changed = false;

		if (s != state) {
			switch (s) {
			case Normal:
				setAlpha(255);
				setImageDrawable(normalDrawable);
				setClickable(true);
				applyVisibility(View.VISIBLE);
				break;
			case Hidden:
				applyVisibility(View.GONE);
				break;
			case Disabled:
				setImageDrawable(normalDrawable);
				applyVisibility(View.VISIBLE);
				setClickable(false);
				// 76 of 255 is about 30% opacity.
				setAlpha(76);
				break;
			case Selected:
				// Built once and cached; if it comes back null, the next selection tries again.
				if (selectedDrawable == null) {
					selectedDrawable = createGrayedDrawable();
				}
				setAlpha(255);
				setImageDrawable(selectedDrawable);
				setClickable(true);
				applyVisibility(View.VISIBLE);
				break;
			}

			state = s;
			changed = true;
		}

		return changed;
	}

	public void setVisibilityState(int visibility) {
		visibilityState = visibility;
		// A Hidden state keeps the view gone whatever the caller asks for.
		super.setVisibility((state == Hidden) ? View.GONE : visibility);
	}

	protected void applyVisibility(int visibility) {
		// A GONE from setVisibilityState wins over whatever the state asks for.
		setVisibility((visibilityState == View.GONE) ? View.GONE : visibility);
	}

	/**
	 * Draws normalDrawable at its intrinsic size into a new ARGB bitmap, then fills it with
	 * pressedColor using SRC_IN, which keeps only pixels the drawable covered. The result is the
	 * icon's shape in pressedColor with the icon's alpha. Any failure, such as a non-positive
	 * intrinsic size rejected by createBitmap, is caught and yields null.
	 */
	private Drawable createGrayedDrawable() {
		if (normalDrawable == null) {
			return null;
		}
		Drawable grayedDrawable = null;
		try {
			Bitmap pressedBitmap = Bitmap.createBitmap(normalDrawable.getIntrinsicWidth(),
					normalDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			if (pressedBitmap != null) {
				Canvas canvas = new Canvas(pressedBitmap);
				canvas.saveLayer(0, 0, normalDrawable.getIntrinsicWidth(), normalDrawable.getIntrinsicHeight(), null,
						Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
								| Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
				normalDrawable.setBounds(0, 0, normalDrawable.getIntrinsicWidth(), normalDrawable.getIntrinsicHeight());
				normalDrawable.draw(canvas);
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
