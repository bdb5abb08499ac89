/*
 * Serves the player's ability controllers: the VIP controller it was built with, itself as the
 * CP-info controller, a play-confirm controller that answers at once, a local-file lister and an
 * episode panel, with null for the other abilities. The lister and the panel share localFiles:
 * each getLocalFileLister call replaces it, and the panel lists that lister's files when the page
 * gives fewer than two episodes. CP-info answers are parsed again from the bundle's cp_info on
 * each call.
 */
package com.tencent.mtt.video.example;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.common.utils.FileUtils;
import com.tencent.mtt.video.browser.export.data.H5VideoEpisodeInfo;

import com.tencent.mtt.video.browser.export.player.ILocalFileLister;
import com.tencent.mtt.video.browser.export.player.IPlayConfirmController;
import com.tencent.mtt.video.browser.export.player.IVipPlayController;
import com.tencent.mtt.video.browser.export.player.OnPlayConfirmListener;
import com.tencent.mtt.video.browser.export.player.ui.IH5VideoMediaController;
import com.tencent.mtt.video.browser.export.player.ui.IH5VideoQbAbilityControllerHolder;
import com.tencent.mtt.video.browser.export.player.ui.IVideoCpInfoController;
import com.tencent.mtt.video.browser.export.player.ui.VideoMediaAbilityControllerBase;
import com.tencent.mtt.video.export.H5VideoInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The host's controllers for the player: the VIP one it is given, the CP-info rules, read from the page's CP info
 * ({"can":[abilities the CP serves: 1 cache, 2 clarity switch], "clarity": how many clarities}), the play confirm
 * (it prints the question and answers as a user who agrees; to the engine download as it is told), the lister of
 * the video files beside a local file, in name order, and the episode panel: the page's episodes, else those files
 * (view ids 2000 + their index); a tap on one plays it. No other controller.
 */
public class ExampleHolder implements IH5VideoQbAbilityControllerHolder, IVideoCpInfoController {
    final IVipPlayController vip;
    // what the user answers when asked to download the engine
    final boolean downloadEngine;
    // the page's episodes, for the episode panel
    final List<H5VideoEpisodeInfo> episodes;
    /**
     * Empty until the player asks for a lister, so a panel opened before that shows only the
     * page's episodes, or nothing.
     */
    LocalFiles localFiles = new LocalFiles();

    public ExampleHolder(IVipPlayController vip, boolean downloadEngine, List<H5VideoEpisodeInfo> episodes) {
        this.vip = vip;
        this.downloadEngine = downloadEngine;
        this.episodes = episodes;
    }

    /**
     * A missing cp_info reads as the empty string, which fails to parse, so the answer is an empty
     * object: no abilities and clarity 0.
     */
    static JSONObject cpInfo(Bundle data) {
        try {
            return new JSONObject(data.getString("cp_info", ""));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * True only when the "can" array holds the ability. For cp_info {"can":[1],"clarity":3},
     * can(1) is true, can(2) is false and getClarity gives 3.
     */
    public boolean can(int ability, Bundle data) {
        JSONArray can = cpInfo(data).optJSONArray("can");
        for (int i = 0; can != null && i < can.length(); i++)
            if (can.optInt(i) == ability)
                return true;
        return false;
    }

    public int getClarity(Bundle data) {
        return cpInfo(data).optInt("clarity");
    }

    public void reqCpAction(Bundle data) {
        // The clarity prints as -1 when the bundle has none.
        System.out.println("host: cp " + cpInfo(data).optString("cp") + " action " + data.getByte("action_type")
                + " clarity " + data.getInt("clarity", -1));
    }

    public IVideoCpInfoController getVideoCpInfoController() { return this; }
    public IVipPlayController getVipPlayController() { return vip; }
    public ILocalFileLister getLocalFileLister(String videoUrl) { return localFiles = new LocalFiles(); }

    /**
     * The controller answers from inside showConfirmDlg, so no dialog ever stays up and the
     * queries below report none.
     */
    public IPlayConfirmController getPlayerConfirmController(final OnPlayConfirmListener listener) {
        return new IPlayConfirmController() {
            public void showConfirmDlg(int type, String sizeMB, Activity activity) {
                System.out.println("host: asked " + (type == 1 ? "to download the engine (" + sizeMB + " MB)"
                        : type == 2 ? "to go on over the mobile network" : "to play over the mobile network")
                        + (type != 1 || downloadEngine ? ": yes" : ": no"));
                // Type 1 is the engine download, answered by downloadEngine; type 2 goes on
                // playing, and any other type confirms play, both with 0.
                if (type == 1 && !downloadEngine)
                    listener.onDownloadSoCanceled();
                else if (type == 1)
                    listener.onDownloadSoConfirmed();
                else if (type == 2)
                    listener.onContinuePlay(0);
                else
                    listener.onPlayConfirmed(0);
            }
            public boolean isShowing(int type) { return false; }
            public boolean isAlertDialogShowing() { return false; }
            public void dismiss() {}
        };
    }
    /**
     * The player gets no cache, collect, DLNA, live, share or error controller.
     */
    public VideoMediaCacheAbilityController getCacheVideoController(IH5VideoMediaController c) { return null; }
    public VideoMediaAbilityControllerBase getCollectController(IH5VideoMediaController c) { return null; }
    public VideoMediaDlnaAbilityController getDLNAController(IH5VideoMediaController c) { return null; }
    public VideoMediaAbilityControllerBase getEpisodeController(IH5VideoMediaController c) { return new EpisodePanel(c); }
    public VideoMediaAbilityControllerBase getLiveController(IH5VideoMediaController c) { return null; }
    public VideoMediaAbilityControllerBase getShareController(IH5VideoMediaController c) { return null; }
    public IH5VideoErrorController getErrorController(IH5VideoMediaController c) { return null; }

    /** The video files in the folder of a local file, in name order. */
    static class LocalFiles implements ILocalFileLister {
        /**
         * Extensions are matched after lowercasing, so "Clip.MP4" counts.
         */
        static final List<String> VIDEO = Arrays.asList("mp4", "m3u8", "3gp", "mkv", "flv", "avi", "mov", "ts", "rmvb");
        File[] files = {};
        /**
         * -1 means the last lookup did not find the played file among the listed ones.
         */
        int index = -1;

        public void findEpisodeInfoForLocalFile(String videoUrl) {
            File file = new File(videoUrl.startsWith("file://") ? videoUrl.substring(7) : videoUrl);
            File[] found = file.getParentFile() == null || !file.isFile() ? null
                    : file.getParentFile().listFiles(f -> VIDEO.contains(FileUtils.getFileExt(f.getName()).toLowerCase()));
            files = found == null ? new File[0] : found;
            Arrays.sort(files);
            index = Arrays.asList(files).indexOf(file);
        }
        /**
         * Builds the next video's info only to see whether there is one.
         */
        public boolean fetchNextLocalInfo() { return getNextVideoInfo() != null; }
        /**
         * Null when the played file wasn't found or is the last one. At index 0 of two files it
         * gives the second, marked as clicked.
         */
        public H5VideoInfo getNextVideoInfo() {
            if (index < 0 || index + 1 >= files.length)
                return null;
            H5VideoInfo info = new H5VideoInfo();
            info.mVideoUrl = info.mWebUrl = files[index + 1].getPath();
            info.mWebTitle = files[index + 1].getName();
            info.mHasClicked = true;
            return info;
        }
        public boolean isLocalFile() { return index >= 0; }
        /**
         * Built again on each call from files, in the same order that index counts in.
         */
        List<H5VideoEpisodeInfo> episodes() {
            List<H5VideoEpisodeInfo> list = new ArrayList<>();
            for (File f : files) {
                H5VideoEpisodeInfo episode = new H5VideoEpisodeInfo();
                episode.mVideoUrl = episode.mWebUrl = f.getPath();
                episode.mTitle = f.getName();
                list.add(episode);
            }
            return list;
        }
        public H5VideoEpisodeInfo getLocalFileToEpisodeInfo() {
            // Builds the whole list to take one entry.
            return index < 0 ? null : episodes().get(index);
        }
        public void reset() {}
    }

    /**
     * A vertical list of titles over the video; a tap on a title takes the list down and plays
     * that episode.
     */
    class EpisodePanel extends VideoMediaAbilityControllerBase implements View.OnClickListener {
        LinearLayout list;

        EpisodePanel(IH5VideoMediaController c) {
            super(c.getActivityContext(), c);
        }

        public void request(Object arg) {
            // A page with one episode or none falls back to the local files, and with nothing
            // listed the panel is empty.
            List<H5VideoEpisodeInfo> all = episodes != null && episodes.size() > 1 ? episodes : localFiles.episodes();
            list = new LinearLayout(mContext);
            list.setOrientation(LinearLayout.VERTICAL);
            list.setBackgroundColor(0xcc000000);
            for (int i = 0; i < all.size(); i++) {
                TextView item = new TextView(mContext);
                item.setText(all.get(i).mTitle);
                item.setTextColor(Color.WHITE);
                item.setPadding(24, 12, 24, 12);
                // Ids run 2000, 2001, and so on in list order, so a scripted tap can name an item;
                // the tag carries the episode for onClick.
                item.setId(2000 + i);
                item.setTag(all.get(i));
                item.setOnClickListener(this);
                list.addView(item);
            }
            mMediaController.showAbsoluteView(list, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL));
        }

        public void onClick(View v) {
            // The panel comes down before playEpisode is asked.
            cancel();
            mMediaController.playEpisode((H5VideoEpisodeInfo) v.getTag(), true);
        }

        public void cancel() {
            // Nothing is dismissed when request never ran; list keeps the last panel built.
            if (list != null)
                mMediaController.dismissAbsoluteView(list);
        }
    }
}
