package com.tencent.mtt.video.example;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.mp4.Mp4Directory;
import com.drew.metadata.mp4.media.Mp4VideoDirectory;
import com.tencent.mtt.video.browser.export.player.IMusicEvent;
import com.tencent.mtt.video.browser.export.player.IVideoWebViewProxy;
import com.tencent.mtt.video.export.FeatureSupport;
import com.tencent.mtt.video.export.H5VideoInfo;
import com.tencent.mtt.video.export.IH5VideoPlayer;
import com.tencent.mtt.video.export.IH5VideoProxy;
import com.tencent.mtt.video.export.IPlayerEnvListener;
import com.tencent.mtt.video.export.PlayerEnv;
import com.tencent.mtt.video.internal.engine.VideoManager;
import com.tencent.mtt.video.internal.music.ReaderMusicPlayer;
import com.tencent.mtt.video.internal.player.H5VideoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, under Robolectric: a window, the page's video element and the player's environment.
 * mvn -q test -Dtest=HostExample -Dvideo=PATH_OR_URL [-Dmode=102] [-Dshot=out.png] [-Dduration=MS]
 * mvn -q test -Dtest=HostExample -Dmusic=FILE
 * The media device is Robolectric's ShadowMediaPlayer; it learns each source's duration from the MP4 header,
 * or from -Dduration when the header can't be read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp")
public class HostExample {
    Activity activity;
    FrameLayout page;

    @Test
    public void run() throws Exception {
        // the host's installed engine plugin: the stand-in library the build made
        if (System.getProperty("video.plugin.dir") == null && System.getProperty("video.engine.dir") != null)
            System.setProperty("video.plugin.dir", System.getProperty("video.engine.dir"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        page = new FrameLayout(activity);
        activity.setContentView(page);
        VideoManager.getInstance().init(activity.getApplication(), new ExampleHost(new File("example-cache")), 0);
        String media = System.getProperty("music") != null ? System.getProperty("music") : System.getProperty("video");
        if (media == null)
            throw new IllegalArgumentException("give -Dvideo=PATH_OR_URL or -Dmusic=FILE");
        int[] header = readHeader(media);
        int duration = header[0];
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(duration, 100));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> {
            ReflectionHelpers.setField(shadow, "videoWidth", header[1]);
            ReflectionHelpers.setField(shadow, "videoHeight", header[2]);
        });
        if (!media.contains("://") && !new File(media).exists())
            ShadowMediaPlayer.addException(DataSource.toDataSource(media), new IOException("no such file: " + media));
        if (System.getProperty("music") != null)
            playMusic(media, duration);
        else
            playVideo(media, duration);
    }

    void playVideo(String url, int duration) throws Exception {
        Proxy proxy = new Proxy();
        IH5VideoPlayer player = VideoManager.getInstance().createVideoPlayer(activity, proxy, new Env(),
                new FeatureSupport(Long.getLong("features", 0)));
        ((H5VideoPlayer) player).setQbAbilityHolder(new ExampleHolder(new ExampleVipPlay(activity, "Ad: the example host's offer")));
        H5VideoInfo info = new H5VideoInfo();
        info.mVideoUrl = url;
        info.mWebUrl = url;
        info.mHasClicked = true;
        info.mScreenMode = Integer.getInteger("mode", 102);
        proxy.player = player;
        player.play(info);
        long end = System.currentTimeMillis() + duration + 5000;
        while (!proxy.done && System.currentTimeMillis() < end)
            tick(100);
        tick(500);
        shot();
    }

    void playMusic(String path, int duration) throws Exception {
        final boolean[] done = {false};
        ReaderMusicPlayer music = ReaderMusicPlayer.create(activity);
        music.setMusicPath(path);
        music.setEvent(new IMusicEvent() {
            public void onMusicPrepare() { System.out.println("music: prepared"); }
            public void onMusicCompletion() { System.out.println("music: completed"); done[0] = true; }
            public void onMusicError(int what, int extra) { System.out.println("music: error " + what + "," + extra); done[0] = true; }
            public void onMusicSeekCompletion(int position) { System.out.println("music: seeked to " + position); }
            public void onDownloadWillStart() { System.out.println("music: engine download"); }
            public void onPrepareFinished(int result, int version) { System.out.println("music: engine " + result); }
            public void onMusicBufferingUpdate(int percent) { System.out.println("music: buffered " + percent + "%"); }
            public void onDownloadStart(int length) {}
            public void onDownloadProgress(int percent) {}
            public void onNeedDownloadWonderPlayer(String fileExt, String sizeText, boolean notified) {}
        });
        music.preLoad(false);
        tick(200);
        music.start();
        System.out.println("music: started");
        long end = System.currentTimeMillis() + duration + 5000;
        while (!done[0] && System.currentTimeMillis() < end)
            tick(100);
    }

    final ExampleDevice device = new ExampleDevice();

    /** Runs the main looper for ms; the device gives and takes surfaces as views come and go, in every window. */
    void tick(long ms) throws InterruptedException {
        Thread.sleep(ms / 2);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
        device.giveSurfaces();
    }

    void shot() throws IOException {
        String out = System.getProperty("shot");
        if (out == null)
            return;
        View d = activity.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(d.getWidth(), 1), Math.max(d.getHeight(), 1), Bitmap.Config.ARGB_8888);
        d.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream(out)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("host: window written to " + new File(out).getAbsolutePath());
    }

    /** Duration (ms), width and height from the MP4 header; else -Dduration (10 s by default) and no size. */
    static int[] readHeader(String media) {
        try (InputStream in = media.contains("://") ? new URL(media).openStream() : new java.io.FileInputStream(media)) {
            Metadata meta = ImageMetadataReader.readMetadata(in);
            Mp4Directory mp4 = meta.getFirstDirectoryOfType(Mp4Directory.class);
            Mp4VideoDirectory video = meta.getFirstDirectoryOfType(Mp4VideoDirectory.class);
            long units = mp4.getLong(Mp4Directory.TAG_DURATION), scale = mp4.getLong(Mp4Directory.TAG_TIME_SCALE);
            return new int[] {(int) (units * 1000 / scale), video == null ? 0 : video.getInt(Mp4VideoDirectory.TAG_WIDTH),
                    video == null ? 0 : video.getInt(Mp4VideoDirectory.TAG_HEIGHT)};
        } catch (Exception e) {
            return new int[] {Integer.getInteger("duration", 10000), 0, 0};
        }
    }

    /** The page's video element. */
    class Proxy implements IH5VideoProxy {
        IH5VideoPlayer player;
        boolean done;

        public int getProxyType() { return 1; }
        public Object getActualQProxy() { return null; }
        public boolean isRenderRelease() { return false; }
        public boolean isInPrefetchPage() { return false; }
        public boolean canPagePlay() { return true; }
        public Context getContext() { return activity; }
        public void dispatchPlay() { player.play(player.getVideoInfo()); }
        public void dispatchPause(boolean byUser) { player.pause(byUser); }
        public void dispatchSeek(int ms, int duration) { player.seek(ms); }
        public void dispatchTouchEvent(MotionEvent event) {}
        public void onPrepared(int duration, int width, int height) {
            System.out.println("host: prepared duration=" + duration + " size=" + width + "x" + height);
        }
        public void onError() { System.out.println("host: error"); done = true; }
        public void onSeekComplete(int position) { System.out.println("host: seeked to " + position); }
        public void onCompletion() { System.out.println("host: completed"); done = true; }
        public void onPlayed() { System.out.println("host: played"); }
        public void onPaused() { System.out.println("host: paused"); }
        public void onBufferingUpdate(int percent) { System.out.println("host: buffered " + percent + "%"); }
        public void onTimeUpdated(int ms) { System.out.println("host: position " + ms); }
        public void onNetworkStateChanged(NetworkState state) { System.out.println("host: network " + state); }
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
        public void setScreenMode(int screenMode) { System.out.println("host: screen mode " + screenMode); }
        public void setVideoInfo(H5VideoInfo info) {}
        public void setVideoPlayer(IH5VideoPlayer player) { this.player = player; }
        public int videoCountOnThePage() { return 1; }
        public IVideoWebViewProxy getH5VideoWebViewProxy() { return new ExampleWebView(activity); }
        public void loadUrl(String url, Map<String, String> headers) { System.out.println("host: load " + url); }
        public Object invokeWebViewClientMiscCallBackMethod(String key, Bundle args) { return ExampleDownloads.invoke(activity, key, args); }
    }

    /** The window that hosts the player. */
    class Env implements PlayerEnv {
        public void setPlayerEnvLisenter(IPlayerEnvListener listener) {}
        public int getPlayerEnvType() { return 1; }
        public int getMainState() { return 0; }
        public Context getContext() { return activity; }
        public boolean handleBackPress() { return false; }
        public boolean handleEnterLiteWnd() { return false; }
        public boolean reqMoveTaskForeground() { return true; }
        public void reqMoveTaskBackground() {}
        public void resumePlayerRotateStatus() {}
        public boolean isStandardFullScreen() { return true; }
    }
}
