package com.tencent.mtt.video.internal.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.tencent.mtt.video.browser.export.player.IVideoWebViewProxy;
import com.tencent.mtt.video.browser.export.player.ui.IH5VideoQbAbilityControllerHolder;
import com.tencent.mtt.video.example.ExampleHost;
import com.tencent.mtt.video.export.FeatureSupport;
import com.tencent.mtt.video.export.H5VideoInfo;
import com.tencent.mtt.video.export.IH5VideoPlayer;
import com.tencent.mtt.video.export.IH5VideoProxy;
import com.tencent.mtt.video.export.IPlayerEnvListener;
import com.tencent.mtt.video.export.PlayerEnv;
import com.tencent.mtt.video.internal.engine.VideoManager;

/**
 * A page with one video element (the proxy, recording what the player tells it) in the window
 * around the player (the env), as a host gives them; the media device is ShadowMediaPlayer.
 */
public class PlayerRig implements IH5VideoProxy, PlayerEnv {
    public static final String PAGE = "http://127.0.0.1/page.html";
    public final List<String> events = new ArrayList<>();
    public final Activity activity;
    public final FrameLayout page;
    public final int proxyType;
    public H5VideoPlayer player;
    // What the host answers to the misc callback (the episode list).
    public Object miscResult;
    // The video the page's element holds and plays again on dispatchPlay.
    public H5VideoInfo info;

    public PlayerRig(int proxyType, int durationMs) {
        this.proxyType = proxyType;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        page = new FrameLayout(activity);
        activity.setContentView(page);
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "video");
        VideoManager.getInstance().init(RuntimeEnvironment.getApplication(), new ExampleHost(dir), 0);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> media(durationMs));
    }

    /** A source of that length whose first frame shows as soon as it plays. */
    public static ShadowMediaPlayer.MediaInfo media(int durationMs) {
        ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(durationMs, 50);
        media.scheduleInfoAtOffset(1, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        return media;
    }

    public H5VideoPlayer create(long features) {
        return player = (H5VideoPlayer) VideoManager.getInstance().createVideoPlayer(activity, this, this, new FeatureSupport(features));
    }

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
        return (IH5VideoQbAbilityControllerHolder) java.lang.reflect.Proxy.newProxyInstance(PlayerRig.class.getClassLoader(),
                new Class<?>[] {IH5VideoQbAbilityControllerHolder.class}, (p, m, a) -> m.getName().equals(getter) ? answer : null);
    }

    public void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Idles in small steps until done holds, for a few seconds at most; background threads post meanwhile. */
    public boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 3000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(2);
            idle(10);
        }
        return done.getAsBoolean();
    }

    /** Once the player's view asks for a surface, the device gives it. */
    public void giveSurface() throws InterruptedException {
        assertTrue("no surface asked", idleUntil(() -> player.surfaceHolder != null));
        SurfaceView sv = (SurfaceView) player.videoView.getChildAt(0);
        for (SurfaceHolder.Callback cb : new ArrayList<>(shadowOf(sv).getFakeSurfaceHolder().getCallbacks())) {
            cb.surfaceCreated(sv.getHolder());
            cb.surfaceChanged(sv.getHolder(), 0, 640, 360);
        }
    }

    /** The page's element plays its video. */
    public void play(H5VideoInfo info) {
        this.info = info;
        player.play(info);
    }

    public void playUntilPlaying(H5VideoInfo info) throws InterruptedException {
        play(info);
        giveSurface();
        assertTrue("not playing", idleUntil(player::isPlayingNow));
    }

    // The page's video element.
    public int getProxyType() { return proxyType; }
    public Object getActualQProxy() { return null; }
    public boolean isRenderRelease() { return false; }
    public boolean isInPrefetchPage() { return false; }
    public boolean canPagePlay() { return true; }
    public Context getContext() { return activity; }
    public void dispatchPlay() { events.add("dispatchPlay"); player.play(info); }
    public void dispatchPause(boolean byUser) { events.add("dispatchPause"); player.pause(byUser); }
    public void dispatchSeek(int ms, int duration) { events.add("dispatchSeek " + ms); player.seek(ms); }
    public void dispatchTouchEvent(MotionEvent event) {}
    public void onPrepared(int duration, int width, int height) { events.add("onPrepared " + duration); }
    public void onError() { events.add("onError"); }
    public void onSeekComplete(int position) { events.add("onSeekComplete " + position); }
    public void onCompletion() { events.add("onCompletion"); }
    public void onPlayed() { events.add("onPlayed"); }
    public void onPaused() { events.add("onPaused"); }
    public void onBufferingUpdate(int percent) {}
    public void onTimeUpdated(int ms) { events.add("onTimeUpdated"); }
    public void onNetworkStateChanged(NetworkState state) {}
    public void onFrameAvailable() {}
    public void onAttachSurfaceTexture(SurfaceTexture texture, int textureName, View displayView) {}
    public void onAttachVideoView(View view, int toMode, int fromMode) {
        if (toMode == 101 && view.getParent() == null)
            page.addView(view, new FrameLayout.LayoutParams(-1, -1));
    }
    public int getSniffVideoID() { return 0; }
    public String getSniffVideoRefer() { return null; }
    public void exitFullScreen(String playerId) {}
    public void requestFullScreen(String playerId) {}
    public void setScreenMode(int screenMode) { events.add("setScreenMode " + screenMode); }
    public void setVideoInfo(H5VideoInfo info) { this.info = info; }
    public void setVideoPlayer(IH5VideoPlayer player) { this.player = (H5VideoPlayer) player; }
    public int videoCountOnThePage() { return 1; }
    public IVideoWebViewProxy getH5VideoWebViewProxy() { return null; }
    public void loadUrl(String url, Map<String, String> headers) {}
    public Object invokeWebViewClientMiscCallBackMethod(String key, Bundle args) {
        events.add(key + " " + args.getString("web_url"));
        return miscResult;
    }

    // The window around the player.
    public void setPlayerEnvLisenter(IPlayerEnvListener listener) {}
    public int getPlayerEnvType() { return 1; }
    public int getMainState() { return 0; }
    public boolean handleBackPress() { return false; }
    public boolean handleEnterLiteWnd() { return false; }
    public boolean reqMoveTaskForeground() { return true; }
    public void reqMoveTaskBackground() {}
    public void resumePlayerRotateStatus() {}
    public boolean isStandardFullScreen() { return false; }
}
