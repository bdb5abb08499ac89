/*
 * Wraps one view shown through the host controller's showAbsoluteView and removed through
 * dismissAbsoluteView, so each instance has at most one view on screen at a time. The static
 * helpers build a vertical list on the bar background and append text rows to it. Callers then
 * pass that list to show with their own layout params.
 */
package com.tencent.mtt.video.internal.player.ui.floatelement;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.common.resources.TESResources;
import com.tencent.mtt.video.browser.export.player.ui.IH5VideoMediaController;

/**
 * One view floating over the player controls, shown and dismissed through the media controller.
 * Also builds the vertical lists of choices the menus and panels float.
 */
public class FloatElement {
    private final IH5VideoMediaController host;
    private View content;

    public FloatElement(IH5VideoMediaController host) {
        this.host = host;
    }

    public void show(View view, FrameLayout.LayoutParams lp) {
        // Dismissing first keeps one view per element. Without it, the old view would stay
        // attached with no reference left to remove it.
        dismiss();
        content = view;
        host.showAbsoluteView(view, lp);
    }

    public boolean isShowing() {
        // A view that other code has detached counts as not showing, because only an attached
        // parent is checked.
        return content != null && content.getParent() != null;
    }

    public void dismiss() {
        if (content != null) {
            // The view goes back to the host only while it is still attached. The reference is
            // cleared either way, so isShowing becomes false.
            if (content.getParent() != null) {
                host.dismissAbsoluteView(content);
            }
            content = null;
        }
    }

    public static LinearLayout newList(Context context) {
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundDrawable(TESResources.getDrawable("video_bar_bg"));
        return list;
    }

    // The selected item is drawn in the pressed colour.
    public static TextView addItem(LinearLayout list, CharSequence text, int id, boolean selected, View.OnClickListener listener) {
        TextView item = new TextView(list.getContext());
        int pad = TESResources.getDimensionPixelSize("video_dp_12");
        // Horizontal padding is twice the vertical. If video_dp_12 resolves to 36 px, the row gets
        // 72 px left and right and 36 px top and bottom.
        item.setPadding(2 * pad, pad, 2 * pad, pad);
        item.setText(text);
        item.setId(id);
        item.setSelected(selected);
        item.setTextColor(selected ? TESResources.getColor("video_btn_pressed") : Color.WHITE);
        item.setOnClickListener(listener);
        list.addView(item);
        return item;
    }
}
