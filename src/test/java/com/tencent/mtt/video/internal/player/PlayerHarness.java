package com.tencent.mtt.video.internal.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import com.tencent.mtt.video.browser.export.player.ISnifferObserver;
import com.tencent.mtt.video.browser.export.player.ui.IH5VideoQbAbilityControllerHolder;
import com.tencent.mtt.video.example.ExampleDownloads;
import com.tencent.mtt.video.example.ExampleHost;
import com.tencent.mtt.video.example.ExampleWebView;
import com.tencent.mtt.video.export.FeatureSupport;
import com.tencent.mtt.video.export.H5VideoInfo;
import com.tencent.mtt.video.export.IH5VideoProxy;
import com.tencent.mtt.video.export.PlayerEnv;
import com.tencent.mtt.video.internal.engine.VideoManager;

/**
 * Plays a page's video in a window as a host would: the page's element and the window are dynamic
 * proxies that answer the player's calls, the host notes what it is asked, and each surface view
 * that appears gets its surface as on a device.
 */
public class PlayerHarness {
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final FrameLayout page = new FrameLayout(activity);
    public final List<ShadowMediaPlayer> media = new ArrayList<>();
    public H5VideoPlayer player;
    private final Set<SurfaceView> surfaced = new HashSet<>();

    public final Host host;

    public PlayerHarness(int durationMs) throws IOException {
        host = new Host(Files.createTempDirectory("player").toFile());
        activity.setContentView(page);
        VideoManager.getInstance().init(activity.getApplication(), host, 0);
        // a 320x240 video that shows its first frame 100 ms in
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(durationMs, 100);
            info.scheduleInfoAtOffset(100, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
            return info;
        });
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> {
            ReflectionHelpers.setField(shadow, "videoWidth", 320);
            ReflectionHelpers.setField(shadow, "videoHeight", 240);
            media.add(shadow);
        });
    }

    /** A host that notes the urls it is asked to open, the pages to sniff and the toasts. */
    public static class Host extends ExampleHost {
        public final List<String> opened = new ArrayList<>(), sniffed = new ArrayList<>(), toasts = new ArrayList<>();

        public Host(File dir) {
            super(dir);
        }

        public void openUrl(String url, boolean newWindow) { opened.add(url); }

        public void showToast(String text, int duration) { toasts.add(text); }

        public void sniffHtml5Video(String url, int hdClarity, ISnifferObserver observer) {
            sniffed.add(url);
            super.sniffHtml5Video(url, hdClarity, observer);
        }
    }

    /** The page's video, clicked, in full screen (102). */
    public static H5VideoInfo info(String videoUrl, String webUrl) {
        H5VideoInfo info = new H5VideoInfo();
        info.mVideoUrl = videoUrl;
        info.mWebUrl = webUrl;
        info.mHasClicked = true;
        info.mScreenMode = 102;
        return info;
    }

    public H5VideoPlayer play(String videoUrl, String webUrl) {
        return play(info(videoUrl, webUrl), 0, null);
    }

    public H5VideoPlayer play(H5VideoInfo info, long features, IH5VideoQbAbilityControllerHolder holder) {
        IH5VideoProxy proxy = (IH5VideoProxy) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IH5VideoProxy.class}, (self, m, args) -> {
                    switch (m.getName()) {
                        case "getContext": return activity;
                        case "getProxyType": return 1;
                        case "canPagePlay": return true;
                        case "videoCountOnThePage": return 1;
                        case "getH5VideoWebViewProxy": return new ExampleWebView(activity);
                        case "invokeWebViewClientMiscCallBackMethod":
                            return ExampleDownloads.invoke(activity, (String) args[0], (android.os.Bundle) args[1]);
                        case "dispatchPlay": player.play(player.getVideoInfo()); return null;
                        case "dispatchPause": player.pause((Boolean) args[0]); return null;
                        case "dispatchSeek": player.seek((Integer) args[0]); return null;
                        case "onAttachVideoView":
                            View v = (View) args[0];
                            if ((Integer) args[1] == 101 && v.getParent() == null)
                                page.addView(v, new FrameLayout.LayoutParams(-1, -1));
                            return null;
                        default: return answer(self, m.getName(), m.getReturnType(), args);
                    }
                });
        PlayerEnv env = (PlayerEnv) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {PlayerEnv.class},
                (self, m, args) -> {
                    switch (m.getName()) {
                        case "getContext": return activity;
                        case "getPlayerEnvType": return 1;
                        case "reqMoveTaskForeground":
                        case "isStandardFullScreen": return true;
                        default: return answer(self, m.getName(), m.getReturnType(), args);
                    }
                });
        player = (H5VideoPlayer) VideoManager.getInstance().createVideoPlayer(activity, proxy, env, new FeatureSupport(features));
        if (holder != null)
            player.setQbAbilityHolder(holder);
        player.play(info);
        tick(1000); // prepared, started, first frame shown
        return player;
    }

    // Object's methods, else the return type's zero value.
    private Object answer(Object self, String name, Class<?> type, Object[] args) {
        if (name.equals("equals"))
            return self == args[0];
        if (name.equals("hashCode"))
            return System.identityHashCode(self);
        if (type == boolean.class)
            return false;
        if (type == int.class)
            return 0;
        return type == long.class ? 0L : null;
    }

    /** Runs the main looper for ms of its clock; a surface view that appears gets its surface. */
    public void tick(long ms) {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            giveSurfaces(activity.getWindow().getDecorView());
        }
    }

    private void giveSurfaces(View v) {
        if (v instanceof SurfaceView && v.isAttachedToWindow() && !surfaced.contains(v)) {
            SurfaceView sv = (SurfaceView) v;
            if (shadowOf(sv).getFakeSurfaceHolder().getCallbacks().isEmpty())
                return;
            surfaced.add(sv);
            for (SurfaceHolder.Callback cb : shadowOf(sv).getFakeSurfaceHolder().getCallbacks()) {
                cb.surfaceCreated(sv.getHolder());
                cb.surfaceChanged(sv.getHolder(), 0, sv.getWidth(), sv.getHeight());
            }
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                giveSurfaces(((ViewGroup) v).getChildAt(i));
    }
}
