package com.tencent.mtt.video.internal.player.ui.base;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import com.tencent.common.resources.TESResources;

public class ThemeDrawables {
    private static final int[] PRESSED = {android.R.attr.state_pressed};

    /**
     * A drawable that shows pressedName while pressed and normalName otherwise.
     */
    public static Drawable createPressedDrawable(String normalName, String pressedName) {
        StateListDrawable d = new StateListDrawable();
        d.addState(PRESSED, TESResources.getDrawable(pressedName));
        d.addState(new int[0], TESResources.getDrawable(normalName));
        return d;
    }
}
