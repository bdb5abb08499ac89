/*
 * The host supplies the player's feature controllers here, and any getter may return null. Most
 * getters take the IH5VideoMediaController the controller will act on. The ability getters return
 * VideoMediaAbilityControllerBase subclasses, which are driven through request, cancel and
 * destory.
 */
package com.tencent.mtt.video.browser.export.player.ui;

import android.content.Context;

import com.tencent.mtt.video.browser.export.player.ILocalFileLister;
import com.tencent.mtt.video.browser.export.player.IPlayConfirmController;
import com.tencent.mtt.video.browser.export.player.IVipPlayController;
import com.tencent.mtt.video.browser.export.player.OnPlayConfirmListener;

// the host's controllers for the player; any getter may return null
public interface IH5VideoQbAbilityControllerHolder {
    /**
     * The constructor only passes its arguments to the base; showDownloadController is the one
     * method this class adds.
     */
    abstract class VideoMediaCacheAbilityController extends VideoMediaAbilityControllerBase {
        public VideoMediaCacheAbilityController(Context context, IH5VideoMediaController mediaController) {
            super(context, mediaController);
        }

        public abstract void showDownloadController();
    }

    /**
     * onVideoStartShowing lets the player tell this controller that the picture has begun showing.
     */
    abstract class VideoMediaDlnaAbilityController extends VideoMediaAbilityControllerBase {
        public VideoMediaDlnaAbilityController(Context context, IH5VideoMediaController mediaController) {
            super(context, mediaController);
        }

        public abstract void onVideoStartShowing();
    }

    /**
     * Receives two errors: no video URL found for a web page, and no space left on the SD card.
     */
    interface IH5VideoErrorController {
        void onNotFoundVideoUrl(String webUrl);

        void onSdcardNoSpace(boolean flag);
    }

    ILocalFileLister getLocalFileLister(String videoUrl);

    /**
     * The listener given here receives the answers to the dialogs that the returned controller
     * shows.
     */
    IPlayConfirmController getPlayerConfirmController(OnPlayConfirmListener listener);

    IVideoCpInfoController getVideoCpInfoController();

    IVipPlayController getVipPlayController();

    VideoMediaCacheAbilityController getCacheVideoController(IH5VideoMediaController controller);

    VideoMediaAbilityControllerBase getCollectController(IH5VideoMediaController controller);

    VideoMediaDlnaAbilityController getDLNAController(IH5VideoMediaController controller);

    VideoMediaAbilityControllerBase getEpisodeController(IH5VideoMediaController controller);

    VideoMediaAbilityControllerBase getLiveController(IH5VideoMediaController controller);

    VideoMediaAbilityControllerBase getShareController(IH5VideoMediaController controller);

    IH5VideoErrorController getErrorController(IH5VideoMediaController controller);
}
