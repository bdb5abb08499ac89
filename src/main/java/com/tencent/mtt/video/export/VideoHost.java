/*
 * Declares what the player component needs from the host app: cookies per privacy mode, user
 * agent, the cache directory, episode matching and sniffing, proxy switching, playing an info in
 * the host's own window, and setting checks. VideoManager reads the cache directory for its
 * WonderCacheManager, and ServicePlayerManager passes lite-window videos to play.
 */
package com.tencent.mtt.video.export;

import android.view.View;

import com.tencent.mtt.video.browser.export.data.H5VideoEpisodeInfo;
import com.tencent.mtt.video.browser.export.player.ISnifferObserver;

import java.net.URL;
import java.util.List;

/** Services of the host application. */
public interface VideoHost {
    String getCookie(String url, boolean privateBrowsing);

    void setCookie(URL url, List<String> cookies, boolean privateBrowsing);

    String getUa();

    String getVideoCacheDir();

    String getLocalIp();

    void matchEpisodeInfo(H5VideoInfo info);

    void onVideoCanNotSupport(String videoUrl);

    void sniffHtml5Video(String url, int hdClarity, ISnifferObserver observer);

    void activeReadPageIfNeed();

    void reqSwitchProxy(IH5VideoPlayer player, H5VideoInfo info);

    boolean isCanAttachVideoToWebView(IH5VideoProxy proxy);

    void switchMttProxy(H5VideoEpisodeInfo episode);

    void play(H5VideoInfo info);

    boolean isUrlInBackList(String webUrl, String videoUrl);

    boolean isEnableLoadImage();

    boolean isEnablePreloadEnable();

    boolean isPlayerInMyVideo(View view);

    boolean isNightMode();

    boolean checkCanSwitchScreen();

    void onPlayerFullScreen();

    void showToast(String text, int duration);

    void openUrl(String url, boolean newWindow);

    boolean isCacheUsing(String videoUrl);

    // buffer sizes in seconds of video
    int getVideoBuffMinSize();

    /**
     * Same unit as the minimum, seconds of video.
     */
    int getVideoBuffMaxSize();
}
