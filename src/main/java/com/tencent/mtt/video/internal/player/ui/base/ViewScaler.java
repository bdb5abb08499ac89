package com.tencent.mtt.video.internal.player.ui.base;

import android.view.View;

public class ViewScaler {
    public static void setScaleX(View v, float scale) {
        v.setScaleX(scale);
    }

    public static void setScaleY(View v, float scale) {
        v.setScaleY(scale);
    }
}
