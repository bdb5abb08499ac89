/*
 * Plays real media through the installed engine libraries inside a Robolectric player harness. A
 * local HTTP server answers byte ranges and can hold back the bytes from slowFrom on for 1.1 s,
 * and it counts every byte served. Tests cover cached MP4, loading percent with private cookies,
 * HLS, live playlists, HTTP and P2P errors, SRT subtitles, and the plugin download flow. until
 * advances the main looper by the real time that passes, so the engine's threads and the looper's
 * clock move together. Each test sets player so that tearDown can switch it away before the server
 * stops and the plugin is uninstalled.
 */
package com.tencent.mtt.video.internal.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import com.tencent.mtt.video.browser.export.media.IMediaPlayer;
import com.tencent.mtt.video.example.ExampleDevice;
import com.tencent.mtt.video.export.H5VideoInfo;
import com.tencent.mtt.video.internal.engine.VideoManager;
import com.tencent.mtt.video.internal.media.Engine;
import com.tencent.mtt.video.internal.media.WonderPlayer;
import com.tencent.mtt.video.internal.player.ui.controls.LoadingStatus;

/** Plays through the engine stand-ins (the build's libraries, installed as the engine plugin). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp")
public class EnginePlayTest {
    PlayerHarness h;
    H5VideoPlayer player;
    HttpServer server;
    /**
     * Paths the server answers. Any other path gets 404 with no body.
     */
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * The total bytes of all responses written in full, used to check that nothing was fetched
     * twice.
     */
    final AtomicLong served = new AtomicLong();
    /**
     * Bytes before this offset are written at once and the rest after 1.1 s. Integer.MAX_VALUE
     * keeps every response fast.
     */
    volatile int slowFrom = Integer.MAX_VALUE; // the bytes from here on come after a second
    File dir;

    @Before
    public void setUp() throws Exception {
        Engine.install();
        dir = Files.createTempDirectory("engine").toFile();
        h = new PlayerHarness(1, 0);
        h.timeValues = true;
        ExampleDevice.setNetwork("wifi");
        // Port 0 binds a free port, read back later in serve through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = files.get(ex.getRequestURI().getPath());
            if (body == null) {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            String range = ex.getRequestHeaders().getFirst("Range");
            int from = 0, to = body.length - 1;
            if (range != null) {
                // Strips "bytes=" and keeps an empty upper bound, because split with -1 does not
                // drop trailing empties. For example, "bytes=100-" on a 1000-byte body gives from
                // 100, to 999, Content-Range "bytes 100-999/1000", and 206 with 900 bytes.
                String[] r = range.substring(6).split("-", -1);
                from = Integer.parseInt(r[0]);
                if (!r[1].isEmpty())
                    to = Math.min(to, Integer.parseInt(r[1]));
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
            }
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            ex.sendResponseHeaders(range != null ? 206 : 200, to - from + 1);
            try (OutputStream out = ex.getResponseBody()) {
                // The split is clamped to the range. For a whole 1638644-byte clip with slowFrom
                // 1600000, 1600000 bytes go at once and the last 38644 follow the delay. With
                // slowFrom below from, everything is delayed.
                int split = Math.max(from, Math.min(slowFrom, to + 1));
                out.write(body, from, split - from);
                if (split <= to) {
                    out.flush();
                    Thread.sleep(1100);
                    out.write(body, split, to + 1 - split);
                }
                // Counted only once both writes succeed. A client that disconnects ends in the
                // catch, and that response adds nothing.
                served.addAndGet(to - from + 1);
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Switching the player away first, then ticking 10 ms, lets its posted work run before the
        // server stops.
        if (player != null)
            player.switchToServicePlayer();
        h.tick(10);
        server.stop(0);
        Engine.uninstall();
    }

    /**
     * Registers the body and returns its URL on the server's bound port.
     */
    String serve(String path, byte[] body) {
        files.put(path, body);
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void play(String url) throws InterruptedException {
        player.play(h.info = PlayerHarness.info(url, 102));
    }

    // Runs the main looper's clock with the engine's (real time) until the condition holds, for
    // 10 s at most.
    void until(BooleanSupplier done) throws InterruptedException {
        // Ticks the harness by the real time elapsed since the last round, at most 10 s in total.
        // On failure the message lists every event seen.
        long start = System.currentTimeMillis(), last = start;
        while (!done.getAsBoolean() && last - start < 10000) {
            Thread.sleep(20);
            long now = System.currentTimeMillis();
            h.tick(now - last);
            last = now;
        }
        assertTrue("timed out; events " + h.events, done.getAsBoolean());
    }

    boolean saw(String event) {
        return value(event) != null;
    }

    // The value of the first event with this name (name and value, or name alone), or null.
    String value(String event) {
        // Reads under the events list's lock, as the other readers in this class do.
        synchronized (h.events) {
            for (String e : h.events)
                if (e.equals(event) || e.startsWith(event + " "))
                    return e.substring(Math.min(e.length(), event.length() + 1));
        }
        return null;
    }

    @Test
    public void httpMp4PlaysThroughTheCache() throws Exception {
        byte[] mp4 = Engine.mp4(4000, 320, 240, 1600 * 1024);
        String url = serve("/clip.mp4", mp4);
        // preloaded over a slow network until enough (1.5 MB) is known to be cached
        slowFrom = 1600 * 1000;
        player = h.create(0);
        player.preload(url, 0, false);
        // The threshold lies below slowFrom (1600000), so the preload can reach it from the fast
        // part before the slow tail arrives.
        until(() -> VideoManager.getInstance().getWonderCacheMgr().getPreloadStat(url).preloadSize > 1566720);
        play(url);
        until(() -> saw("onPrepared"));
        assertEquals("4000", value("onPrepared"));
        assertEquals(320, player.getVideoWidth());
        // once showing, the engine reads the file cache to its end at once (cache play)
        WonderPlayer wonder = H5VideoPlayerBase.getWonderPlayer(player.player);
        // The cache read position equals the file length while playback is still within the first
        // 2000 ms of the 4000 ms clip.
        until(() -> wonder.getCacheReadPosition() == mp4.length);
        assertTrue(player.getCurrentPosition() < 2000);
        // the page is told the position as it plays
        until(() -> {
            synchronized (h.events) {
                return h.events.stream().anyMatch(e -> e.startsWith("onTimeUpdated ") && !e.equals("onTimeUpdated 0"));
            }
        });
        player.seek(3700);
        until(() -> saw("onSeekComplete"));
        assertTrue(Integer.parseInt(value("onSeekComplete")) >= 3700);
        // served is checked after completion, once both the preload and the playback have read the
        // file.
        until(() -> saw("onCompletion"));
        // everything came from the cache: nothing was downloaded twice
        assertEquals(mp4.length, served.get());
    }

    @Test
    public void loadingShowsTheEngineFillPercentAndAPrivatePageAsksCookiesAsPrivate() throws Exception {
        // an MP4 whose header (moov) holds 200 KB of padding, which the engine reads before it is prepared
        byte[] plain = Engine.mp4(4000, 320, 240, 1000);
        // Reads the moov size at offset 20, just after the 20-byte ftyp: 116 + 100 = 216 for this
        // clip.
        int moov = ByteBuffer.wrap(plain, 20, 4).getInt(), pad = 200 * 1024;
        // Rebuilds the file as ftyp, then moov with its size raised by pad, then the original moov
        // contents, then a "free" box of pad bytes, then the mdat moved to 20 + 216 + 204800 =
        // 205036. The position jump skips the zeroed padding.
        String url = serve("/slow.mp4", ByteBuffer.allocate(plain.length + pad).put(plain, 0, 20).putInt(moov + pad)
                .put(plain, 24, moov - 4).putInt(pad).put("free".getBytes()).position(20 + moov + pad)
                .put(plain, 20 + moov, plain.length - 20 - moov).array());
        // 102400 falls inside the padded header, so the engine cannot finish the header until the
        // delayed bytes arrive. The loading overlay meanwhile shows a partial percent.
        slowFrom = 100 * 1024;
        player = h.create(0);
        H5VideoInfo info = PlayerHarness.info(url, 102);
        info.mPrivateBrowsingEnabled = true;
        player.play(info);
        LoadingStatus shown = ReflectionHelpers.getField(player.controlView.controlBar, "loadingStatus");
        until(() -> shown.percent > 0 && shown.percent < 90);
        // the player's and the cache's requests
        assertTrue(h.host.privateCookies.size() > 1);
        // The host records the private flag of each cookie request. More than one request, none of
        // them non-private, means both the player and the cache asked as private.
        assertFalse(h.host.privateCookies.contains(false));
    }

    @Test
    public void p2pSourceWithoutStorageKeepsItsErrorView() throws Exception {
        // With external storage removed, the P2P source fails and the error view appears.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        player = h.create(0);
        H5VideoInfo info = PlayerHarness.info("qvod://1048576|0123456789ABCDEF0123456789ABCDEF01234567|clip.rmvb|", 102);
        info.mMimeType = "application/qvod-plugin";
        player.play(info);
        BooleanSupplier errorShown = () -> {
            View retry = player.controlView.controlBar.findViewById(14);
            return retry != null && retry.isShown();
        };
        until(errorShown);
        // A further second of looper time must not replace the error view.
        h.tick(1000);
        assertTrue(errorShown.getAsBoolean());
    }

    @Test
    public void hlsPlaysThroughTheHlsCache() throws Exception {
        // Each segment is 0.5 s, so three give the 1500 ms duration asserted below, and the seek
        // to 1100 falls in the third segment (1000–1500 ms).
        StringBuilder list = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:1\n");
        for (int i = 0; i < 3; i++)
            list.append("#EXTINF:0.5,\n").append(serve("/hls/" + i + ".ts", new byte[100 * 1024])).append("\n");
        String url = serve("/hls/list.m3u8", list.append("#EXT-X-ENDLIST\n").toString().getBytes());
        player = h.create(0);
        play(url);
        until(() -> saw("onPrepared"));
        assertEquals("1500", value("onPrepared"));
        assertEquals(IMediaPlayer.VideoType.M3U8.value(), player.getVideoType());
        // a seek into the last segment: the engine asks the cache for that segment
        player.seek(1100);
        until(() -> saw("onSeekComplete"));
        until(() -> saw("onCompletion"));
        // The playlist plus three 102400-byte segments, each fetched exactly once.
        assertEquals(list.length() + 3 * 100 * 1024, served.get());
    }

    @Test
    public void playlistWithoutEndListPlaysAsLive() throws Exception {
        // No #EXT-X-ENDLIST, so the engine treats the playlist as live.
        String url = serve("/live/list.m3u8", ("#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXTINF:1,\n"
                + serve("/live/0.ts", new byte[100 * 1024]) + "\n").getBytes());
        player = h.create(0);
        play(url);
        until(() -> saw("onPrepared"));
        assertTrue(player.isLiveStreaming());
    }

    @Test
    public void httpNotFoundEndsInTheErrorViewWithTheCacheCode() throws Exception {
        player = h.create(0);
        play("http://127.0.0.1:" + server.getAddress().getPort() + "/missing.mp4");
        until(() -> saw("onError"));
        h.tick(100);
        assertTrue(player.controlView.controlBar.findViewById(14).isShown());
        // The 404 ends as this error code in the player's stat report.
        assertEquals(-10122, player.statReport.playerErrorCode);
    }

    @Test
    public void failedP2pServiceEndsInTheErrorView() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // where the P2P service keeps its data lies a file
        Files.write(new File(h.activity.getFilesDir(), "p2p").toPath(), new byte[1]);
        player = h.create(0);
        H5VideoInfo info = PlayerHarness.info("qvod://1024|0123456789ABCDEF0123456789ABCDEF01234567|clip.mp4|", 102);
        info.mMimeType = "application/qvod-plugin";
        player.play(info);
        until(() -> saw("onError"));
        h.tick(100);
        assertTrue(player.controlView.controlBar.findViewById(14).isShown());
        assertEquals(-100021, player.statReport.playerErrorCode);
    }

    // The line that the subtitle controller's view shows, or "" while it shows none.
    String subtitle() {
        // Looks the subtitle view up through the window's decor view rather than the control bar.
        TextView line = h.activity.getWindow().getDecorView().findViewById(54);
        return line != null && line.isShown() ? line.getText().toString() : "";
    }

    @Test
    public void localVideoShowsItsSrtSubtitles() throws Exception {
        File video = new File(dir, "clip.mp4");
        Files.write(video.toPath(), Engine.mp4(2000, 320, 240, 1000));
        // Cues at 0.2–0.7 s and 1.1–1.6 s, written in two languages beside the video. Both files,
        // clip.chs.srt and clip.eng.srt, are counted.
        String cues = "1\r\n00:00:00,200 --> 00:00:00,700\r\n%s\r\n\r\n2\r\n00:00:01,100 --> 00:00:01,600\r\n%s\r\n";
        Files.write(new File(dir, "clip.chs.srt").toPath(), String.format(cues, "你好", "世界").getBytes("UTF-8"));
        Files.write(new File(dir, "clip.eng.srt").toPath(), String.format(cues, "Hello", "World").getBytes("UTF-8"));
        player = h.create(0);
        play(video.getPath());
        until(() -> subtitle().equals("你好"));
        assertEquals(2, player.getSubtitleCount());
        // hidden in the gap between the lines
        until(() -> subtitle().isEmpty());
        // The gap lasts from 0.7 s to 1.1 s, so the empty line is seen before the second cue
        // starts.
        assertTrue(player.getCurrentPosition() < 1100);
        // the menu's subtitle panel: "Subtitles 2" is the second file
        h.tap(35);
        h.tap(42);
        h.tap(-63998);
        // Switching to the second file shows its second cue once the position passes 1.1 s.
        until(() -> subtitle().equals("World"));
    }

    // The player with the host's confirm controller, whose user says yes to the plugin download.
    void createAsking(List<String> asked) {
        player = h.create(0);
        // The holder supplies the host's confirm controller, which records each question in asked
        // and answers true.
        player.setQbAbilityHolder(PlayerHarness.holder("getPlayerConfirmController", h.confirm(asked, true)));
    }

    @Test
    public void missingEngineIsDownloadedOnceTheUserAgreesAndPlays() throws Exception {
        String server = System.getProperty("video.engine.dir");
        // The server folder holds the built library, and the plugin folder starts empty, so
        // playing needs a download.
        Engine.serve(server);
        File video = new File(dir, "clip.mp4");
        Files.write(video.toPath(), Engine.mp4(2000, 320, 240, 1000));
        List<String> asked = new ArrayList<>();
        createAsking(asked);
        play(video.getPath());
        // the download's progress shows in the loading overlay (the main looper's messages one by one)
        LoadingStatus shown = ReflectionHelpers.getField(player.controlView.controlBar, "loadingStatus");
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Runs the main looper's messages one at a time for up to 5 s, so the progress can be seen
        // before the download finishes. An idle looper waits 1 ms of real time.
        for (long end = System.currentTimeMillis() + 5000; shown.percent <= 0 && System.currentTimeMillis() < end; ) {
            if (main.isIdle())
                Thread.sleep(1);
            else
                main.runOneTask();
        }
        assertTrue(shown.percent > 0 && shown.percent <= 100);
        // The size offered is the library's length in bytes divided by 1048576.0, as a double in
        // quotes.
        assertEquals(List.of("1 '" + new File(server, "libvideoplayer.so").length() / 1048576.0 + "' true"), asked);
        until(player::isPlayingNow);
        // Playing now goes through an engine player, so the downloaded library was used.
        assertNotNull(H5VideoPlayerBase.getWonderPlayer(player.player));
    }

    @Test
    public void engineTheServerLacksEndsInTheDownloadFailedViewWhoseRetryAsksAgain() throws Exception {
        // The server is the test's own folder, which holds no library, so the download fails.
        Engine.serve(dir.getPath());
        List<String> asked = new ArrayList<>();
        createAsking(asked);
        play(new File(dir, "clip.mp4").getPath());
        BooleanSupplier failed = () -> {
            TextView text = player.controlView.controlBar.findViewById(13);
            return text != null && text.isShown() && text.getText().toString().equals("Plug-in download failed.");
        };
        until(failed);
        // Tapping the retry view starts the download question again, so asked grows to two
        // entries.
        h.tap(player.controlView.controlBar.findViewById(14));
        until(() -> asked.size() == 2);
    }
}
