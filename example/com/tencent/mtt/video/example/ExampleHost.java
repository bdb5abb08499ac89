/*
 * Answers the component's questions about the host with fixed values: no cookies and no blocked
 * urls, the example user agent and cache folder, and every page may host a video. Messages meant
 * for the user go to standard output. Sniffing hands the page's url straight back as its only
 * source.
 */
package com.tencent.mtt.video.example;

import android.view.View;
import android.widget.Toast;

import com.tencent.mtt.video.browser.export.data.H5VideoEpisodeInfo;
import com.tencent.mtt.video.browser.export.player.ISnifferObserver;
import com.tencent.mtt.video.export.H5VideoInfo;
import com.tencent.mtt.video.export.IH5VideoPlayer;
import com.tencent.mtt.video.export.IH5VideoProxy;
import com.tencent.mtt.video.export.VideoHost;

import java.io.File;
import java.net.URL;
import java.util.Collections;
import java.util.List;

/** The host application's services, as plainly as the component needs them. */
public class ExampleHost implements VideoHost {
    /**
     * The user agent given by getUa and sent with every sniff result.
     */
    public static final String UA = "ExampleHost/1.0";
    private final File cacheDir;

    public ExampleHost(File cacheDir) {
        this.cacheDir = cacheDir;
        // The result is ignored; a folder that can't be made is still returned by
        // getVideoCacheDir.
        cacheDir.mkdirs();
    }

    public String getCookie(String url, boolean privateBrowsing) { return null; }
    public void setCookie(URL url, List<String> cookies, boolean privateBrowsing) {}
    public String getUa() { return UA; }
    public String getVideoCacheDir() { return cacheDir.getPath(); }
    public String getLocalIp() { return "127.0.0.1"; }
    public void matchEpisodeInfo(H5VideoInfo info) {}
    public void onVideoCanNotSupport(String videoUrl) { System.out.println("host: cannot support " + videoUrl); }
    public void sniffHtml5Video(String url, int hdClarity, ISnifferObserver observer) {
        // One source, the url itself, at index 0; the observer is called before sniffHtml5Video
        // returns.
        observer.onSniffCompleted(Collections.singletonList(url), 0, 0, url, UA);
    }
    public void activeReadPageIfNeed() {}
    public void reqSwitchProxy(IH5VideoPlayer player, H5VideoInfo info) {}
    public boolean isCanAttachVideoToWebView(IH5VideoProxy proxy) { return true; }
    public void switchMttProxy(H5VideoEpisodeInfo episode) {}
    /**
     * Requests to play, to switch proxy or to match episodes do nothing here.
     */
    public void play(H5VideoInfo info) {}
    public boolean isUrlInBackList(String webUrl, String videoUrl) { return false; }
    public boolean isEnableLoadImage() { return true; }
    public boolean isEnablePreloadEnable() { return true; }
    public boolean isPlayerInMyVideo(View view) { return false; }
    public boolean isNightMode() { return false; }
    public boolean checkCanSwitchScreen() { return true; }
    public void onPlayerFullScreen() {}
    public void showToast(String text, int duration) { System.out.println("host: toast " + text); }
    public void openUrl(String url, boolean newWindow) { System.out.println("host: open " + url); }
    public boolean isCacheUsing(String videoUrl) { return false; }
    /**
     * Buffer sizes are fixed numbers, the same for every video.
     */
    public int getVideoBuffMinSize() { return 5; }
    public int getVideoBuffMaxSize() { return 30; }
}
