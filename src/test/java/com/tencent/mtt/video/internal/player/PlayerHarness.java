package com.tencent.mtt.video.internal.player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import com.tencent.mtt.video.browser.export.player.IPlayConfirmController;
import com.tencent.mtt.video.browser.export.data.H5VideoEpisodeInfo;
import com.tencent.mtt.video.browser.export.player.ISnifferObserver;
import com.tencent.mtt.video.browser.export.player.ui.IH5VideoQbAbilityControllerHolder;
import com.tencent.mtt.video.example.ExampleDevice;
import com.tencent.mtt.video.example.ExampleDownloads;
import com.tencent.mtt.video.example.ExampleHost;
import com.tencent.mtt.video.example.ExampleWebView;
import com.tencent.mtt.video.export.FeatureSupport;
import com.tencent.mtt.video.export.H5VideoInfo;
import com.tencent.mtt.video.export.IH5VideoPlayer;
import com.tencent.mtt.video.export.IH5VideoProxy;
import com.tencent.mtt.video.export.PlayerEnv;
import com.tencent.mtt.video.internal.engine.VideoManager;

/**
 * A page with one video element in a window, as a host gives them to the player: one dynamic proxy
 * is both the element (noting what the player tells it in events) and the window around the player.
 * The media device is ShadowMediaPlayer: a 320x240 video whose first frame shows as soon as it plays.
 */
public class PlayerHarness {
    public static final String PAGE = "http://127.0.0.1/page.html";
    static final List<String> NOTED = List.of("dispatchPlay", "dispatchPause", "dispatchSeek", "onPrepared", "onError",
            "onSeekComplete", "onCompletion", "onPlayed", "onPaused", "onTimeUpdated", "setScreenMode");
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final FrameLayout page = new FrameLayout(activity);
    public final Host host;
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());
    public final List<ShadowMediaPlayer> media = new ArrayList<>();
    public final int proxyType;
    public H5VideoPlayer player;
    // What the host answers to the episode list's misc call.
    public Object miscResult;
    // The video the page's element holds and plays again on dispatchPlay.
    public H5VideoInfo info;
    // Whether the time updates are noted with their value.
    public boolean timeValues;

    public PlayerHarness(int proxyType, int durationMs) throws IOException {
        this.proxyType = proxyType;
        host = new Host(Files.createTempDirectory("player").toFile());
        activity.setContentView(page);
        VideoManager.getInstance().init(activity.getApplication(), host, 0);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> media(durationMs));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> {
            ReflectionHelpers.setField(shadow, "videoWidth", 320);
            ReflectionHelpers.setField(shadow, "videoHeight", 240);
            media.add(shadow);
        });
    }

    public static ShadowMediaPlayer.MediaInfo media(int durationMs) {
        ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(durationMs, 50);
        media.scheduleInfoAtOffset(1, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        return media;
    }

    /** A host that notes the urls it is asked to open, the pages to sniff, the toasts and whether cookies are asked as private. */
    public static class Host extends ExampleHost {
        public final List<String> opened = new ArrayList<>(), sniffed = new ArrayList<>(), toasts = new ArrayList<>();
        public final List<Boolean> privateCookies = Collections.synchronizedList(new ArrayList<>());
        // what the player hands over to the host's player page
        public final List<String> handedOver = new ArrayList<>();

        public Host(File dir) {
            super(dir);
        }

        public void openUrl(String url, boolean newWindow) { opened.add(url); }

        public void showToast(String text, int duration) { toasts.add(text); }

        public void switchMttProxy(H5VideoEpisodeInfo episode) { handedOver.add("episode " + episode.mVideoUrl); }

        public void reqSwitchProxy(IH5VideoPlayer player, H5VideoInfo info) {
            handedOver.add("clarity " + player.getVideoCount() + " from " + info.mPostion);
        }

        public String getCookie(String url, boolean privateBrowsing) {
            privateCookies.add(privateBrowsing);
            return null;
        }

        public void sniffHtml5Video(String url, int hdClarity, ISnifferObserver observer) {
            sniffed.add(url);
            super.sniffHtml5Video(url, hdClarity, observer);
        }
    }

    /** The page's video, clicked. */
    public static H5VideoInfo info(String url, int screenMode) {
        H5VideoInfo info = new H5VideoInfo();
        info.mVideoUrl = url;
        info.mWebUrl = PAGE;
        info.mScreenMode = screenMode;
        info.mHasClicked = true;
        return info;
    }

    /** The host's controllers: one getter answers, the others give null. */
    public static IH5VideoQbAbilityControllerHolder holder(String getter, Object answer) {
        return (IH5VideoQbAbilityControllerHolder) Proxy.newProxyInstance(PlayerHarness.class.getClassLoader(),
                new Class<?>[] {IH5VideoQbAbilityControllerHolder.class}, (p, m, a) -> m.getName().equals(getter) ? answer : null);
    }

    /** The host's confirm controller: notes each question; a user answers the engine plugin's download (1) a moment later. */
    public IPlayConfirmController confirm(List<String> asked, boolean download) {
        return new IPlayConfirmController() {
            public void showConfirmDlg(int type, String size, Activity a) {
                asked.add(type + " '" + size + "' " + (a == activity));
                if (type == 1)
                    new Handler(Looper.getMainLooper()).post(download ? player::onDownloadSoConfirmed : player::onDownloadSoCanceled);
            }

            public boolean isShowing(int type) { return false; }

            public boolean isAlertDialogShowing() { return false; }

            public void dismiss() {}
        };
    }

    public H5VideoPlayer create(long features) {
        Object page = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IH5VideoProxy.class, PlayerEnv.class},
                (self, m, a) -> answer(self, m.getName(), m.getReturnType(), a));
        return player = (H5VideoPlayer) VideoManager.getInstance().createVideoPlayer(activity, (IH5VideoProxy) page,
                (PlayerEnv) page, new FeatureSupport(features));
    }

    private Object answer(Object self, String name, Class<?> type, Object[] a) {
        if (NOTED.contains(name))
            events.add(name + (a != null && a[0] instanceof Integer && (timeValues || !name.equals("onTimeUpdated")) ? " " + a[0] : ""));
        switch (name) {
            case "getContext": return activity;
            case "getProxyType": return proxyType;
            case "getPlayerEnvType":
            case "videoCountOnThePage": return 1;
            case "canPagePlay":
            case "reqMoveTaskForeground": return true;
            case "getH5VideoWebViewProxy": return new ExampleWebView(activity);
            case "invokeWebViewClientMiscCallBackMethod":
                events.add(a[0] + " " + ((Bundle) a[1]).getString("web_url"));
                return miscResult != null ? miscResult : ExampleDownloads.invoke(activity, (String) a[0], (Bundle) a[1]);
            case "setVideoInfo": info = (H5VideoInfo) a[0]; return null;
            case "dispatchPlay": player.play(info); return null;
            case "dispatchPause": player.pause((Boolean) a[0]); return null;
            case "dispatchSeek": player.seek((Integer) a[0]); return null;
            case "onAttachVideoView":
                if ((Integer) a[1] == 101 && ((View) a[0]).getParent() == null)
                    page.addView((View) a[0], new FrameLayout.LayoutParams(-1, -1));
                return null;
            case "equals": return self == a[0];
            case "hashCode": return System.identityHashCode(self);
        }
        return type == boolean.class ? (Object) false : type == int.class ? (Object) 0 : null;
    }

    /** Plays the page's video until it shows. */
    public H5VideoPlayer play(H5VideoInfo info, long features, IH5VideoQbAbilityControllerHolder holder) throws InterruptedException {
        create(features);
        if (holder != null)
            player.setQbAbilityHolder(holder);
        player.play(this.info = info);
        assertTrue("not playing", idleUntil(player::isPlayingNow));
        return player;
    }

    /** Runs the main looper for ms of its clock; the device gives and takes surfaces as views come and go. */
    public void tick(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        ExampleDevice.giveSurfaces();
    }

    /** A finger's tap on the view as it is laid out. */
    public void tap(View v) {
        tick(100);
        ExampleDevice.tap(v);
        tick(100);
    }

    /** A finger's tap on the shown view of this id (the controls come first if hidden). */
    public void tap(int id) {
        tick(100);
        assertTrue("no view " + id + " shows", ExampleDevice.tap(id));
        tick(100);
    }

    /** Ticks in small steps until done holds, for a few seconds at most; background threads post meanwhile. */
    public boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 3000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(2);
            tick(10);
        }
        return done.getAsBoolean();
    }
}
