package com.tencent.mtt.video.internal.player.ui.panel;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.tencent.common.resources.TESResources;
import com.tencent.mtt.video.internal.player.ui.H5VideoMediaController;
import com.tencent.mtt.video.internal.player.ui.floatelement.FloatElement;

/**
 * Side panel of the full-screen player listing the video's subtitles; a tap switches to one.
 * Item ids are the subtitle index offset by -64000, as switchSubtitle takes them.
 */
public class SidePanel implements View.OnClickListener {
    private final Context context;
    private final H5VideoMediaController controller;
    private FloatElement element;

    public SidePanel(Context context, H5VideoMediaController controller) {
        this.context = context;
        this.controller = controller;
    }

    public void init() {
        element = new FloatElement(controller);
    }

    public void show() {
        int count = controller.getSubtitleCount();
        int current = controller.getSubtitleIndex();
        LinearLayout list = FloatElement.newList(context);
        String name = TESResources.getString("video_menu_subtitle");
        // the player's subtitle indexes start at 1
        for (int i = 1; i <= count; i++) {
            FloatElement.addItem(list, name + " " + i, i - 64000, i == current, this);
        }
        element.show(list, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
    }

    @Override
    public void onClick(View v) {
        element.dismiss();
        controller.switchSubtitle(v.getId());
    }
}
