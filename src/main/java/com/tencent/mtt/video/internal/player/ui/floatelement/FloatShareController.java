/*
 * Builds a fresh list on every request, adding each item only when the controller reports it
 * available, and floats it at the top right just below the top bar. Every click first dismisses
 * the menu. Subtitles then open the side panel, share goes to requestShare, and any other id is
 * forwarded to the controller's own onClick, which acts on that id. cancel only dismisses, so the
 * list is rebuilt each time the menu is requested.
 */
package com.tencent.mtt.video.internal.player.ui.floatelement;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.tencent.common.resources.TESResources;
import com.tencent.mtt.video.browser.export.player.ui.VideoMediaAbilityControllerBase;
import com.tencent.mtt.video.internal.player.ui.H5VideoMediaController;

/**
 * The menu of the top bar's menu button, floating below it: share, and episodes, subtitles,
 * clarity, TV casting and download when the player has them. Items carry the media controller's
 * click ids, so its onClick does their work.
 */
public class FloatShareController extends VideoMediaAbilityControllerBase implements View.OnClickListener {
    /**
     * These two ids are handled here rather than by the controller's onClick. All other item ids
     * pass through unchanged.
     */
    static final int SUBTITLE_ID = 42;
    static final int SHARE_ID = 48;
    private final H5VideoMediaController controller;
    private final FloatElement element;

    public FloatShareController(Context context, H5VideoMediaController controller) {
        super(context, controller);
        this.controller = controller;
        element = new FloatElement(controller);
    }

    @Override
    public void request(Object arg) {
        LinearLayout list = FloatElement.newList(mContext);
        add(list, true, "video_menu_share", SHARE_ID);
        // the episodes control's rule (updateNextButtons): episodeState 0 shows it
        add(list, controller.getControlState().episodeState == 0, "video_menu_episode", 41);
        add(list, controller.isControlAvailable(2), "video_menu_subtitle", SUBTITLE_ID);
        add(list, controller.getHDClarityCount() > 1, "video_menu_clarity", 40);
        add(list, controller.isDlnaAvailable(), "video_menu_dlna", 43);
        add(list, controller.isControlAvailable(6), "video_menu_recomm", 38);
        // Download is offered only when the video can be downloaded and is not a live stream. If
        // either check fails, the item is left out.
        add(list, controller.canDownloadVideo() && !controller.isLiveStreaming(), "video_menu_cache", 30);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP);
        // The top margin equals the top bar height, so the menu hangs right under the bar instead
        // of covering it.
        lp.topMargin = controller.getTopBarHeight();
        element.show(list, lp);
        controller.onMediaAbilityControllerShow(this);
    }

    private void add(LinearLayout list, boolean available, String name, int id) {
        if (available) {
            FloatElement.addItem(list, TESResources.getString(name), id, false, this);
        }
    }

    @Override
    public void onClick(View v) {
        // Dismissed before acting, so the menu is gone whatever the chosen action does next.
        cancel();
        if (v.getId() == SUBTITLE_ID) {
            controller.showSidePanel();
        } else if (v.getId() == SHARE_ID) {
            controller.requestShare();
        } else {
            controller.onClick(v);
        }
    }

    @Override
    public void cancel() {
        element.dismiss();
    }
}
