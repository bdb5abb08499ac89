/*
 * Runs the video component end to end under Robolectric, driven by system properties. It sets the
 * network and the scripted user actions, opens an activity with one page frame, initialises
 * VideoManager with Host, teaches ShadowMediaPlayer each source's duration and size, and opens a
 * player on the first source. run then calls tick until no script is left and the proxy is done or
 * the deadline passes. Each tick advances the main looper by the elapsed wall time, gives surfaces
 * and fires the actions that are due. Host, Proxy, Env and Lifecycle are inner classes that share
 * the test's fields, and openPlayer swaps proxy for each new player. -Dmusic plays one file
 * instead.
 */
package com.tencent.mtt.video.example;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.mp4.Mp4Directory;
import com.drew.metadata.mp4.media.Mp4VideoDirectory;
import com.tencent.common.utils.FileUtils;
import com.tencent.mtt.video.browser.export.data.H5VideoEpisodeInfo;
import com.tencent.mtt.video.browser.export.player.IMusicEvent;
import com.tencent.mtt.video.browser.export.player.ISnifferObserver;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, under Robolectric: a window, the page's video element, the player's environment and the host's
 * own player page (proxy type 2), which plays an episode or another source the player hands over.
 * mvn -q test -Dtest=HostExample -Dvideo=SOURCE[,SOURCE...] [-Dmode=102] [-Dfeatures=N] [-Dmime=TYPE] [-Dclarity=SOURCE,...]
 *     [-Dnetwork=TYPE[,TYPE@MS...]] [-Dtap=ID@MS,...] [-Dshot=out.png] [-Dduration=MS]
 * mvn -q test -Dtest=HostExample -Dmusic=FILE
 * The media device is Robolectric's ShadowMediaPlayer; it learns each source's duration and size from the MP4
 * header, or its duration from -Dduration when the header can't be read; a local file that isn't there fails.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp")
public class HostExample {
    Activity activity;
    FrameLayout page;
    // the page's sources (its episodes when several) and the source of each clarity
    final List<String> sources = list("video"), clarities = list("clarity");
    final List<H5VideoEpisodeInfo> episodes = new ArrayList<>();
    final List<IPlayerEnvListener> envListeners = new ArrayList<>();
    // what the user does at a time from the start: taps (a view id) and network changes
    final TreeMap<Long, List<String>> script = new TreeMap<>();
    /**
     * The shadow of the most recently made media player, recorded by the create listener; the
     * media info provider sets the picture size on it.
     */
    ShadowMediaPlayer created;
    Proxy proxy;
    /**
     * start is the wall time the script's times count from. end is the deadline the run loops
     * until, extended as videos prepare or the user acts. clock is the wall time up to which the
     * main looper has been advanced.
     */
    long start, end, clock;

    /**
     * Splits a comma list, drops empty entries and makes each entry without "://" an absolute
     * path. Run from /work, "a.mp4,,b.mp4" gives [/work/a.mp4, /work/b.mp4]; an unset property
     * gives an empty list.
     */
    static List<String> list(String property) {
        List<String> list = new ArrayList<>();
        for (String s : System.getProperty(property, "").split(","))
            if (!s.isEmpty())
                list.add(s.contains("://") ? s : new File(s).getAbsolutePath());
        return list;
    }

    @Test
    public void run() throws Exception {
        // the host's installed engine plugin: the stand-in library the build made
        if (System.getProperty("video.plugin.dir") == null && System.getProperty("video.engine.dir") != null)
            System.setProperty("video.plugin.dir", System.getProperty("video.engine.dir"));
        // the device's storage is mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The first network applies now, before the activity exists; the rest are TYPE@MS entries
        // for the script. So "wifi,none@3000,4g@6000" drops the network at 3 s and brings 4G back
        // at 6 s.
        String[] network = System.getProperty("network", "wifi").split(",");
        ExampleDevice.setNetwork(network[0]);
        for (int i = 1; i < network.length; i++)
            at(network[i], "network ");
        for (String tap : System.getProperty("tap", "").split(","))
            if (!tap.isEmpty())
                at(tap, "tap ");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        page = new FrameLayout(activity);
        activity.setContentView(page);
        // Registered so that later pauses and resumes of this activity reach every player's
        // environment listener.
        activity.getApplication().registerActivityLifecycleCallbacks(new Lifecycle());
        VideoManager.getInstance().init(activity.getApplication(), new Host(new File("example-cache")), 0);
        // what the P2P network's peers hold: the data of each hash, as files named by the hash
        File[] peers = new File(System.getProperty("peers", "-")).listFiles();
        File p2p = new File(activity.getFilesDir(), "p2p");
        // Each peer file is copied, under the same name, into files/p2p, which is made first if
        // needed. An unset or missing peers folder lists as null, and nothing is copied.
        for (int i = 0; peers != null && i < peers.length && (p2p.isDirectory() || p2p.mkdirs()); i++)
            Files.copy(peers[i].toPath(), new File(p2p, peers[i].getName()).toPath());
        String music = System.getProperty("music");
        if (music == null && sources.isEmpty())
            throw new IllegalArgumentException("give -Dvideo=PATH_OR_URL or -Dmusic=FILE");
        // the device: each source's duration and picture size, as the media shows them when it is opened
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> created = shadow);
        // The provider reads the private dataSource field of the data source it is given; a local
        // path that doesn't exist gets null.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            String media = ReflectionHelpers.getField(ds, "dataSource");
            if (!media.contains("://") && !new File(media).exists())
                return null;
            int[] header = readHeader(media);
            // The size goes on the shadow the create listener recorded, which belongs to the
            // player whose source is being opened.
            ReflectionHelpers.setField(created, "videoWidth", header[1]);
            ReflectionHelpers.setField(created, "videoHeight", header[2]);
            // header[0] is the duration in ms; prepare completes 100 ms after it is asked.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(header[0], 100);
            // the first frame shows as soon as it plays
            info.scheduleInfoAtOffset(1, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
            return info;
        });
        // From here on, tick turns wall time into looper time, and script times count from this
        // point.
        clock = start = System.currentTimeMillis();
        if (music != null) {
            playMusic(music, readHeader(music)[0]);
            return;
        }
        // Every source becomes an episode, numbered from 1 in the given order, with its file name
        // as title.
        for (String source : sources) {
            H5VideoEpisodeInfo episode = new H5VideoEpisodeInfo();
            episode.mWebUrl = episode.mVideoUrl = source;
            episode.mTitle = FileUtils.getFileName(source);
            episode.mSubId = episodes.size() + 1;
            episodes.add(episode);
        }
        H5VideoInfo info = new H5VideoInfo();
        // The first source plays first; the full list reaches the player through the holder and
        // getEpisodeList.
        info.mVideoUrl = info.mWebUrl = sources.get(0);
        info.mHasClicked = true;
        // -Dmode sets the screen mode, 102 unless given.
        info.mScreenMode = Integer.getInteger("mode", 102);
        info.mMimeType = System.getProperty("mime");
        if (!clarities.isEmpty())
            info.mFromWhere = 1;
        openPlayer(info, 1);
        // Because && binds before ||, scripted actions still due keep the loop going past the
        // deadline. Otherwise the loop stops once the proxy is done or end passes.
        while (!script.isEmpty() || !proxy.done && System.currentTimeMillis() < end)
            tick(100);
        // A last half second lets the final events land before the screenshot.
        tick(500);
        shot();
    }

    // "WHAT@MS": done MS after the start
    void at(String entry, String action) {
        // at("53@2000", "tap ") files "tap 53" under 2000. Entries for the same time keep their
        // order, and an entry without @ throws.
        String[] what = entry.split("@");
        script.computeIfAbsent(Long.parseLong(what[1]), k -> new ArrayList<>()).add(action + what[0]);
    }

    /** Plays the video in a new player: the page's element (proxy type 1) or the host's player page (2). */
    void openPlayer(H5VideoInfo info, int proxyType) {
        // The first call has no proxy yet; later calls switch the running player with
        // switchToServicePlayer before the next one is made.
        if (proxy != null)
            ((H5VideoPlayer) proxy.player).switchToServicePlayer();
        // Replacing proxy makes run and tick watch the new player's done flag, and sends its
        // callbacks here.
        proxy = new Proxy(proxyType, info);
        IH5VideoPlayer player = VideoManager.getInstance().createVideoPlayer(activity, proxy, new Env(),
                new FeatureSupport(Long.getLong("features", 0)));
        ((H5VideoPlayer) player).setQbAbilityHolder(new ExampleHolder(new ExampleVipPlay(activity, "Ad: the example host's offer"),
                !"no".equals(System.getProperty("download")), episodes));
        // The run's deadline restarts at -Dduration (10 s by default) plus 5 s, and onPrepared
        // later stretches it.
        end = System.currentTimeMillis() + Integer.getInteger("duration", 10000) + 5000;
        player.play(info);
    }

    /** The reader's music through the engine (asked to download it when it isn't there; a no plays on the system player). */
    void playMusic(String path, int duration) throws Exception {
        // An array, so the anonymous listener can set it.
        final boolean[] done = {false};
        final ReaderMusicPlayer music = ReaderMusicPlayer.create(activity);
        music.setMusicPath(path);
        music.setEvent(new IMusicEvent() {
            public void onMusicPrepare() {
                System.out.println("music: prepared, " + music.getDuration() + " ms");
                // The deadline moves to the duration the player reports, plus 5 s.
                end = System.currentTimeMillis() + music.getDuration() + 5000;
                music.start();
            }
            public void onMusicCompletion() { System.out.println("music: completed"); done[0] = true; }
            public void onMusicError(int what, int extra) { System.out.println("music: error " + what + "," + extra); done[0] = true; }
            public void onMusicSeekCompletion(int position) { System.out.println("music: seeked to " + position); }
            public void onDownloadWillStart() { System.out.println("music: engine check"); }
            public void onPrepareFinished(int result, int version) { System.out.println("music: engine " + result); }
            public void onMusicBufferingUpdate(int percent) { System.out.println("music: buffered " + percent + "%"); }
            public void onDownloadStart(int length) { System.out.println("music: engine download of " + length + " bytes"); }
            public void onDownloadProgress(int percent) { System.out.println("music: engine download " + percent + "%"); }
            public void onNeedDownloadWonderPlayer(String fileExt, String sizeText, boolean notified) {
                boolean yes = !"no".equals(System.getProperty("download"));
                System.out.println("music: asked to download the engine (" + sizeText + "): " + (yes ? "yes" : "no"));
                // A yes downloads the engine through loadOrDownlad(1); a no preloads again with
                // preLoad(false).
                if (yes)
                    music.loadOrDownlad(1);
                else
                    music.preLoad(false);
            }
        });
        music.preLoad(true);
        // Until the music is prepared, the deadline uses the header's duration, or -Dduration when
        // the header can't be read.
        end = System.currentTimeMillis() + duration + 5000;
        while (!done[0] && System.currentTimeMillis() < end)
            tick(100);
    }

    /** Runs the main looper for ms; the device gives and takes surfaces as views come and go, in every window; what the user does at this time is done. */
    void tick(long ms) throws InterruptedException {
        Thread.sleep(ms);
        // the main looper's clock keeps the time the device's does
        long now = System.currentTimeMillis();
        // Advances the looper by all the wall time since the last advance, sleep and work
        // together, so posted and delayed messages run when a device would run them. If clock was
        // 1000 and now is 1130, 130 ms pass.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(now - clock));
        clock = now;
        // Surfaces are given after the looper turn, so views attached during it get theirs in this
        // same tick.
        ExampleDevice.giveSurfaces();
        // Every entry due by now fires, oldest first. With a tap at 2000, the first tick that
        // comes 2 s or more after start taps the view.
        while (!script.isEmpty() && script.firstKey() <= System.currentTimeMillis() - start) {
            for (String action : script.pollFirstEntry().getValue()) {
                System.out.println("user: " + action);
                // the user waits to see what it does
                proxy.done = false;
                // Each action gives at least 5 s more before the run may end.
                end = Math.max(end, System.currentTimeMillis() + 5000);
                // substring(8) drops the "network " prefix and substring(4) drops the "tap "
                // prefix that at gave each entry.
                if (action.startsWith("network "))
                    ExampleDevice.setNetwork(action.substring(8));
                else if (!ExampleDevice.tap(Integer.parseInt(action.substring(4))))
                    System.out.println("host: no view " + action.substring(4) + " shows");
            }
        }
    }

    void shot() throws IOException {
        String out = System.getProperty("shot");
        if (out == null)
            return;
        View d = activity.getWindow().getDecorView();
        // The bitmap is at least 1 by 1, because createBitmap rejects a zero size when the window
        // has not been laid out.
        Bitmap b = Bitmap.createBitmap(Math.max(d.getWidth(), 1), Math.max(d.getHeight(), 1), Bitmap.Config.ARGB_8888);
        d.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream(out)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("host: window written to " + new File(out).getAbsolutePath());
    }

    /** Duration (ms), width and height from the MP4 header; else -Dduration (10 s by default) and no size. */
    static int[] readHeader(String media) {
        // A source with "://" is read from its URL, and any other source as a local file.
        try (InputStream in = media.contains("://") ? new URL(media).openStream() : new java.io.FileInputStream(media)) {
            Metadata meta = ImageMetadataReader.readMetadata(in);
            Mp4Directory mp4 = meta.getFirstDirectoryOfType(Mp4Directory.class);
            Mp4VideoDirectory video = meta.getFirstDirectoryOfType(Mp4VideoDirectory.class);
            // The duration in time-scale units, over the scale, gives ms: 300000 units at a scale
            // of 30000 give 10000 ms.
            long units = mp4.getLong(Mp4Directory.TAG_DURATION), scale = mp4.getLong(Mp4Directory.TAG_TIME_SCALE);
            return new int[] {(int) (units * 1000 / scale), video == null ? 0 : video.getInt(Mp4VideoDirectory.TAG_WIDTH),
                    video == null ? 0 : video.getInt(Mp4VideoDirectory.TAG_HEIGHT)};
        } catch (Exception e) {
            // Any failure lands here, including a stream with no MP4 directory or a zero time
            // scale.
            return new int[] {Integer.getInteger("duration", 10000), 0, 0};
        }
    }

    /** The host's services; its sniffer knows the page's clarities, its player page plays what the player hands over. */
    class Host extends ExampleHost {
        Host(File cacheDir) {
            super(cacheDir);
        }

        public void sniffHtml5Video(String url, int hdClarity, ISnifferObserver observer) {
            // With clarities, the asked clarity is clamped to the last one. For two clarities,
            // hdClarity 5 gives the second source, and the count 2 goes with it.
            if (clarities.isEmpty())
                super.sniffHtml5Video(url, hdClarity, observer);
            else
                observer.onSniffCompleted(Collections.singletonList(clarities.get(Math.min(hdClarity, clarities.size() - 1))), 0,
                        clarities.size(), url, UA);
        }

        public void switchMttProxy(H5VideoEpisodeInfo episode) {
            System.out.println("host: episode " + episode.mSubId + " in the host's player page");
            // The episode's info is built by VideoManager and marked as clicked, and the player is
            // opened after this call returns, from the main looper.
            H5VideoInfo info = VideoManager.initH5VideoFromEpisodeInfo(episode, null);
            info.mHasClicked = true;
            new Handler(Looper.getMainLooper()).post(() -> openPlayer(info, 2));
        }

        public void reqSwitchProxy(IH5VideoPlayer player, H5VideoInfo info) {
            H5VideoInfo copy = H5VideoInfo.copy(info);
            // the page's source at the clarity the player holds
            sniffHtml5Video(info.mWebUrl, player.getVideoCount(), (urls, i, type, page, ua) -> copy.mVideoUrl = urls.get(i));
            System.out.println("host: " + copy.mVideoUrl + " from " + copy.mPostion + " ms in the host's player page");
            // Posted, so the new player is made after the old player's call has returned.
            new Handler(Looper.getMainLooper()).post(() -> openPlayer(copy, 2));
        }
    }

    /** The page's video element, or the host's player page; it keeps the video it plays. */
    class Proxy implements IH5VideoProxy {
        final int type;
        H5VideoInfo info;
        IH5VideoPlayer player;
        boolean done;

        Proxy(int type, H5VideoInfo info) {
            this.type = type;
            this.info = info;
        }

        public int getProxyType() { return type; }
        public Object getActualQProxy() { return null; }
        public boolean isRenderRelease() { return false; }
        public boolean isInPrefetchPage() { return false; }
        public boolean canPagePlay() { return true; }
        public Context getContext() { return activity; }
        /**
         * Plays whatever info was last set, so setVideoInfo decides what a page play starts.
         */
        public void dispatchPlay() { player.play(info); }
        public void dispatchPause(boolean byUser) { System.out.println("host: the page pauses"); }
        public void dispatchSeek(int ms, int duration) { player.seek(ms); }
        public void dispatchTouchEvent(MotionEvent event) {}
        public void onPrepared(int duration, int width, int height) {
            System.out.println("host: prepared duration=" + duration + " size=" + width + "x" + height);
            done = false;
            // The deadline stretches to the video's duration plus 5 s from now.
            end = Math.max(end, System.currentTimeMillis() + duration + 5000);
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
            // Only in mode 101, and only when the view has no parent yet, is it added to fill the
            // page; other modes add nothing here.
            if (toMode == 101 && view.getParent() == null)
                page.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        public int getSniffVideoID() { return 0; }
        public String getSniffVideoRefer() { return null; }
        public void exitFullScreen(String playerId) {}
        public void requestFullScreen(String playerId) {}
        public void setScreenMode(int screenMode) { System.out.println("host: screen mode " + screenMode); }
        public void setVideoInfo(H5VideoInfo info) { this.info = info; }
        public void setVideoPlayer(IH5VideoPlayer player) { this.player = player; }
        public int videoCountOnThePage() { return 1; }
        /**
         * A new web view on each call.
         */
        public IVideoWebViewProxy getH5VideoWebViewProxy() { return new ExampleWebView(activity); }
        public void loadUrl(String url, Map<String, String> headers) { System.out.println("host: load " + url); }
        public Object invokeWebViewClientMiscCallBackMethod(String key, Bundle args) {
            // The episode list comes back only when the page has more than one episode; every
            // other key goes to ExampleDownloads.
            if (key.equals("getEpisodeList"))
                return episodes.size() > 1 ? episodes : null;
            return ExampleDownloads.invoke(activity, key, args);
        }
    }

    /** The window that hosts the player: its activity is resumed, and tells the player when it pauses and resumes. */
    class Env implements PlayerEnv {
        public void setPlayerEnvLisenter(final IPlayerEnvListener listener) {
            // Each listener is kept for Lifecycle and gets a resume posted to the main looper,
            // because the activity was already resumed before the listener registered.
            envListeners.add(listener);
            new Handler(Looper.getMainLooper()).post(() -> listener.onResume(activity));
        }
        public int getPlayerEnvType() { return 1; }
        public int getMainState() { return 0; }
        public Context getContext() { return activity; }
        public boolean handleBackPress() { return false; }
        public boolean handleEnterLiteWnd() { return false; }
        public boolean reqMoveTaskForeground() { return true; }
        public void reqMoveTaskBackground() {}
        public void resumePlayerRotateStatus() {}
        public boolean isStandardFullScreen() { return false; }
    }

    class Lifecycle implements Application.ActivityLifecycleCallbacks {
        /**
         * Only this activity's pauses and resumes reach the listeners, in the order they
         * registered.
         */
        public void onActivityResumed(Activity a) { if (a == activity) envListeners.forEach(l -> l.onResume(a)); }
        public void onActivityPaused(Activity a) { if (a == activity) envListeners.forEach(l -> l.onPause(a)); }
        public void onActivityCreated(Activity a, Bundle b) {}
        public void onActivityStarted(Activity a) {}
        public void onActivityStopped(Activity a) {}
        public void onActivitySaveInstanceState(Activity a, Bundle b) {}
        public void onActivityDestroyed(Activity a) {}
    }
}
