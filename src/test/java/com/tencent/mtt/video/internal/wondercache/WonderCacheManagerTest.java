/*
 * Tests WonderCacheManager and its cache tasks against a local HttpServer. The server serves fixed
 * random byte bodies and a three-segment HLS playlist, and it supports Range requests. Each test
 * gets a fresh temporary cache root, manager and server. Every request is logged as its path plus
 * any Range header, so tests can check exactly what was fetched and that replays from cache fetch
 * nothing. Helpers copy what the player does: start creates, registers, masters and starts a task,
 * read pulls bytes through fillBuffer, and await polls a condition while cutting short the
 * downloader's retry waits. The tests cover ranged MP4 caching and merging, HLS caching and local
 * playlists, memory-only tasks, preloads, cache transfer, network changes, error codes, config
 * rewrites, RingBuffer and a raw downloader.
 */
package com.tencent.mtt.video.internal.wondercache;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tencent.common.utils.FileUtils;
import com.tencent.common.utils.Md5Utils;
import com.tencent.mtt.video.browser.export.wc.IHttpDownloader;
import com.tencent.mtt.video.browser.export.wc.IWonderCacheTask;
import com.tencent.mtt.video.browser.export.wc.IWonderCacheTaskMgr.PreloadStat;
import com.tencent.mtt.video.browser.export.wc.IWonderCacheTaskOwner;
import com.tencent.mtt.video.example.ExampleHost;
import com.tencent.mtt.video.internal.engine.VideoManager;

@RunWith(RobolectricTestRunner.class)
public class WonderCacheManagerTest {
    /**
     * 300000 bytes, which the tests split into ranges of 100000.
     */
    static final byte[] MP4 = data(300000, 1);
    /**
     * Segment sizes 40000 + 50000 + 30000 = 120000 bytes, the total that getRealFileSize is
     * expected to report.
     */
    static final byte[][] TS = {data(40000, 2), data(50000, 3), data(30000, 4)};
    /**
     * Ends with EXT-X-ENDLIST; checkM3U8 gives 1 for a local copy of it but -1 for a playlist
     * without that tag.
     */
    static final String PLAYLIST = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:9.5,\ns0.ts\n"
            + "#EXTINF:10,\ns1.ts\n#EXTINF:4.2,\ns2.ts\n#EXT-X-ENDLIST\n";
    /**
     * Group 2 is empty for an open range such as "bytes=150000-", which then runs to the body's
     * end.
     */
    static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    /**
     * "/drop.mp4" serves the same bytes as "/v.mp4" but is cut short by serve().
     */
    final Map<String, byte[]> files = Map.of("/v.mp4", MP4, "/drop.mp4", MP4,
            "/list.m3u8", PLAYLIST.getBytes(StandardCharsets.UTF_8), "/s0.ts", TS[0], "/s1.ts", TS[1], "/s2.ts", TS[2]);
    /**
     * Filled on server threads and read on the test thread, hence a copy-on-write list.
     */
    final List<String> requests = new CopyOnWriteArrayList<>();
    volatile boolean refuse; // close every connection before answering
    HttpServer server;
    /**
     * A cached pool, so a handler blocked on a latch doesn't hold up other requests.
     */
    ExecutorService pool = Executors.newCachedThreadPool();
    String base;
    File root;
    WonderCacheManager mgr;

    static byte[] data(int n, int seed) {
        byte[] b = new byte[n];
        new Random(seed).nextBytes(b);
        b[0] = 0; // never the start of a playlist
        return b;
    }

    // Serves files with Range; a 404 for unknown paths; "/drop" paths stop at the middle and close.
    void serve(HttpExchange ex) throws IOException {
        // The request is logged before the refuse check, so refused attempts are recorded too.
        String range = ex.getRequestHeaders().getFirst("Range");
        requests.add(ex.getRequestURI().getPath() + (range == null ? "" : " " + range));
        byte[] body = files.get(ex.getRequestURI().getPath());
        if (refuse) {
            throw new IOException("connection closed"); // the server then closes it unanswered
        }
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        // With no Range header the whole body is sent, from 0 to length - 1.
        int from = 0, to = body.length - 1;
        if (range != null) {
            Matcher m = RANGE.matcher(range);
            m.find();
            from = Integer.parseInt(m.group(1));
            // Example: "bytes=100000-199999" gives from 100000 and to 199999, a length of 100000;
            // "bytes=150000-" gives to 299999.
            to = m.group(2).isEmpty() ? to : Math.min(to, Integer.parseInt(m.group(2)));
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
        }
        // The declared length is the full range, even when a "/drop" path sends fewer bytes below.
        ex.sendResponseHeaders(range == null ? 200 : 206, to - from + 1);
        // For "/drop.mp4" requested from 0, end = min(300000, 150000) = 150000, so only half of
        // the declared 300000 bytes arrive.
        int end = ex.getRequestURI().getPath().startsWith("/drop") ? Math.min(to + 1, body.length / 2) : to + 1;
        try (OutputStream os = ex.getResponseBody()) { // a cut body fails here: the server drops the connection
            // Math.max keeps the count at zero when a "/drop" range starts past the middle.
            os.write(body, from, Math.max(0, end - from));
        }
    }

    @Before
    public void setUp() throws Exception {
        // A new temporary root per test keeps caches from earlier tests out of the lookups.
        root = Files.createTempDirectory("wc").toFile();
        // VideoManager is set up with a host rooted at the temp folder before the manager is
        // built.
        VideoManager.getInstance().init(RuntimeEnvironment.getApplication(), new ExampleHost(root), 0);
        mgr = new WonderCacheManager();
        mgr.setMediaDirPath(root.getPath());
        // Port 0 takes any free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.setExecutor(pool);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Stops the manager's tasks, then the server, then the pool, whose shutdownNow interrupts
        // handlers still blocked on latches, and finally deletes the cache root.
        mgr.shutdown();
        server.stop(0);
        pool.shutdownNow();
        FileUtils.deleteQuietly(root);
    }

    /**
     * Task owner that records each completion's hasNext flag and each error, for tests to poll.
     */
    static class Owner implements IWonderCacheTaskOwner {
        /**
         * Returned by supportParallelDownload; the ranged MP4 tests pass true.
         */
        final boolean parallel;
        final List<Boolean> completions = new CopyOnWriteArrayList<>(); // hasNext of each
        final List<String> errors = new CopyOnWriteArrayList<>(); // "code:message"

        Owner(boolean parallel) {
            this.parallel = parallel;
        }

        public void onCacheInfo(IWonderCacheTask task) {}
        public void onCacheError(IWonderCacheTask task, int code, String msg) {
            if (code != 2) // 2 only says the cache is in memory
                errors.add(code + ":" + msg);
        }
        public void onCacheCompletion(IWonderCacheTask task, long downloaded, long total, boolean hasNext) {
            completions.add(hasNext);
        }
        public void onCacheProgress(IWonderCacheTask task, int progress, long downloaded, int buffered) {}
        public int getPriority() { return 2; }
        public boolean supportParallelDownload() { return parallel; }
        public boolean canMemoryCache() { return true; }
        public String getUA() { return ExampleHost.UA; }
        public boolean getPrivateBrowsing(String url) { return false; }
    }

    // As the player opens a cache task.
    IWonderCacheTask start(String path, String finalName, File dir, int type, Owner owner) {
        // Tasks are keyed by the full URL, which is also what cacheDir hashes.
        String url = base + path;
        IWonderCacheTask t = mgr.createCacheTask(url, finalName, dir.getPath(), type);
        // Registering the task makes findWonderCacheTask return it until it is stopped.
        mgr.putCacheTask(url, t);
        // The owner is set before start so it receives callbacks from the very first download
        // event.
        t.setAsMaster(owner);
        t.start();
        return t;
    }

    // Starts a task on path and gives the first error its owner is told, as "code:message".
    String firstError(String path, int type) throws InterruptedException {
        Owner owner = new Owner(false);
        IWonderCacheTask t = start(path, null, root, type, owner);
        await("error", () -> !owner.errors.isEmpty());
        // Stopping after the first error keeps the task's retries from outliving the test.
        t.stop(owner);
        return owner.errors.get(0);
    }

    // As the player reads: >0 data, 0 again, -1 end, -2 error; stops after max bytes.
    static byte[] read(IWonderCacheTask t, int max) throws InterruptedException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // The five-second limit applies only to reads that keep returning 0; steady data never
        // trips it.
        long deadline = System.currentTimeMillis() + 5000;
        while (out.size() < max) {
            // Never asks for more than max minus what is already read, so a read of 100000 returns
            // exactly 100000 bytes.
            int n = t.fillBuffer(buf, 0, Math.min(buf.length, max - out.size()));
            assertNotEquals("read error", -2, n);
            if (n == -1)
                break;
            if (n > 0) {
                out.write(buf, 0, n);
            } else {
                assertTrue("read stalled", System.currentTimeMillis() < deadline);
                Thread.sleep(2);
            }
        }
        return out.toByteArray();
    }

    // The downloader's retry waits (1 s, 5 s) end early on an interrupt, as its stop() uses: cut
    // them short so error paths take every attempt the code makes without the waiting.
    static void await(String what, BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for up to five seconds and fails the test with what on timeout.
        long deadline = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < deadline);
            // Every round, any thread whose stack contains sleepForRetry is interrupted, so error
            // tests reach their final outcome without the real waits.
            Thread.getAllStackTraces().forEach((thread, stack) -> {
                if (Arrays.stream(stack).anyMatch(f -> f.getMethodName().equals("sleepForRetry")))
                    thread.interrupt();
            });
            Thread.sleep(10);
        }
    }

    /**
     * Cache folder layout the tests expect: a dot followed by the MD5 of the full URL.
     */
    File cacheDir(File dir, String path) {
        return new File(dir, "." + Md5Utils.getMD5(base + path));
    }

    static byte[] bytes(File f) throws IOException {
        return Files.readAllBytes(f.toPath());
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts)
            out.writeBytes(p);
        return out.toByteArray();
    }

    // Plays an HLS task as the player does: the playlist first, then the segments back to back.
    static void playHls(IWonderCacheTask t) throws InterruptedException {
        // Index -1 selects the playlist itself; index 0 then starts at segment 0, and reading runs
        // on through all three segments.
        t.seek(-1, 0, 0);
        assertEquals(PLAYLIST, new String(read(t, Integer.MAX_VALUE), StandardCharsets.UTF_8));
        t.seek(0, 0, 0);
        assertArrayEquals(concat(TS), read(t, Integer.MAX_VALUE));
    }

    @Test
    public void mp4IsCachedInThreeRangesWhileRead() throws Exception {
        Owner owner = new Owner(true);
        IWonderCacheTask t = start("/v.mp4", null, root, 0, owner);
        // Reading stops at 100000 and then jumps to 200000, so the middle range is fetched without
        // the player asking for it.
        t.seek(0, 0, 0);
        assertArrayEquals(Arrays.copyOf(MP4, 100000), read(t, 100000));
        t.seek(0, 200000, 0);
        assertArrayEquals(Arrays.copyOfRange(MP4, 200000, MP4.length), read(t, Integer.MAX_VALUE));
        // Completes only when all 300000 bytes are on disk, including the unread range 100000 to
        // 199999.
        await("all ranges cached", () -> t.getDownloadedSize() == MP4.length);
        assertTrue(requests.toString(), requests.containsAll(List.of("/v.mp4 bytes=0-99999",
                "/v.mp4 bytes=100000-199999", "/v.mp4 bytes=200000-299999")));
        // stop by the master owner returns true and takes the task out of the manager's registry.
        assertTrue(t.stop(owner));
        assertNull(mgr.findWonderCacheTask(base + "/v.mp4"));

        File dir = cacheDir(root, "/v.mp4");
        // The three ranges end up in one 0.seg file, yet the config still lists three segments.
        assertArrayEquals(MP4, bytes(new File(dir, "0.seg")));
        WonderCacheTaskConfig config = new WonderCacheTaskConfig();
        assertTrue(config.loadConfig(new File(dir, "config.dat")));
        assertEquals(base + "/v.mp4", config.videoUrl);
        assertEquals(MP4.length, config.totalSize);
        assertEquals(MP4.length, config.downloadedSize);
        assertEquals(3, config.segments.size());
    }

    @Test
    public void mp4WithFinalNameIsMergedIntoOneFile() throws Exception {
        Owner owner = new Owner(true);
        // A final name asks for a single merged file next to the cache folder.
        IWonderCacheTask t = start("/v.mp4", "movie.mp4", root, 0, owner);
        t.seek(0, 0, 0);
        assertArrayEquals(MP4, read(t, Integer.MAX_VALUE));
        // Done once a completion with hasNext true is seen and the hashed folder has been removed
        // after the merge.
        await("merged", () -> owner.completions.contains(true) && !cacheDir(root, "/v.mp4").exists());
        t.stop(owner);
        assertArrayEquals(MP4, bytes(new File(root, "movie.mp4")));
    }

    @Test
    public void hlsPlaylistAndSegmentsAreCachedWithLocalPlaylist() throws Exception {
        Owner owner = new Owner(true);
        // Type 1 is the HLS task; "movie.m3u8" becomes a local playlist pointing at the cached
        // segments.
        IWonderCacheTask t = start("/list.m3u8", "movie.m3u8", root, 1, owner);
        playHls(t);
        await("all segments", () -> owner.completions.contains(true));
        t.stop(owner);

        File dir = cacheDir(root, "/list.m3u8");
        // The cached playlist is named by the MD5 of its URL plus ".m3u8", and segments are named
        // by their index.
        assertEquals(PLAYLIST, new String(bytes(new File(dir, Md5Utils.getMD5(base + "/list.m3u8") + ".m3u8")),
                StandardCharsets.UTF_8));
        for (int i = 0; i < TS.length; i++)
            assertArrayEquals(TS[i], bytes(new File(dir, i + ".ts")));
        String local = root + "/movie.m3u8";
        assertTrue(new String(bytes(new File(local)), StandardCharsets.UTF_8)
                .contains("#EXTINF:4.2,\nfile://" + new File(dir, "2.ts").getAbsolutePath() + "\n#EXT-X-ENDLIST"));
        assertEquals(1, mgr.checkM3U8(local));
        assertEquals(24000, mgr.getM3U8TotalDuration(local));
    }

    @Test
    public void typeMinusOneServesACachedPlaylistFromDisk() throws Exception {
        String url = base + "/list.m3u8";
        // With nothing cached yet, type -1 yields a memory task.
        assertTrue(mgr.createCacheTask(url, null, root.getPath(), -1) instanceof MemoryWonderCacheTask);
        Owner owner = new Owner(false);
        IWonderCacheTask first = start("/list.m3u8", null, root, 1, owner);
        playHls(first);
        await("all segments", () -> owner.completions.contains(true));
        first.stop(owner);

        int seen = requests.size();
        // With the playlist and segments now cached, type -1 yields an M3u8WonderCacheTask
        // instead.
        IWonderCacheTask again = start("/list.m3u8", null, root, -1, owner);
        assertTrue(again instanceof M3u8WonderCacheTask);
        playHls(again);
        again.stop(owner);
        // Playing again from disk sends no request at all.
        assertEquals(requests.toString(), seen, requests.size());
    }

    @Test
    public void memoryCacheRestartsTheRangeOnSeek() throws Exception {
        Owner owner = new Owner(false);
        // Type 2 gives a memory task that keeps no files.
        IWonderCacheTask t = start("/v.mp4", null, root, 2, owner);
        assertTrue(t instanceof MemoryWonderCacheTask);
        assertArrayEquals(MP4, read(t, Integer.MAX_VALUE));
        t.seek(0, 150000, 0);
        assertArrayEquals(Arrays.copyOfRange(MP4, 150000, MP4.length), read(t, Integer.MAX_VALUE));
        // The seek opens a new open-ended range at the seek offset.
        assertTrue(requests.contains("/v.mp4 bytes=150000-"));
        t.stop(owner);
        // A memory task leaves no cache folder behind.
        assertFalse(cacheDir(root, "/v.mp4").exists());
    }

    @Test
    public void preloadOfMp4IsKeptByStopAndUndoneByRollback() throws Exception {
        String url = base + "/v.mp4";
        mgr.preloadVideo(url, ExampleHost.UA, false);
        mgr.preloadVideo(base + "/list.m3u8", ExampleHost.UA, false); // one preload at a time
        assertNull(mgr.getPreloadStat(base + "/list.m3u8"));
        PreloadStat stat = mgr.getPreloadStat(url);
        // endtime is set when the preload finishes.
        await("preloaded", () -> stat.endtime > 0);
        shadowOf(Looper.getMainLooper()).idle(); // the manager leaves its task
        assertNull(mgr.findWonderCacheTask(url));
        // viodeType is 0 for the MP4 and 1 for the playlist in the next test.
        assertEquals(0, stat.viodeType);
        assertTrue(stat.preloadSize > 0);
        File dir = cacheDir(root, "/v.mp4");
        assertArrayEquals(MP4, bytes(new File(dir, "0.seg")));

        // Stopping the preload drops its stat but keeps the downloaded cache.
        mgr.stopPreloadVideo(url);
        assertNull(mgr.getPreloadStat(url));
        assertTrue(dir.exists());
        // A rollback deletes the preloaded cache folder.
        mgr.rollbackPreDownload(url);
        assertFalse(dir.exists());
    }

    @Test
    public void preloadOfPlaylistCachesItsSegments() throws Exception {
        String url = base + "/list.m3u8";
        mgr.preloadVideo(url, ExampleHost.UA, false);
        PreloadStat stat = mgr.getPreloadStat(url);
        await("preloaded", () -> stat.endtime > 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, stat.viodeType);
        assertTrue(stat.preloadSize > 0);
        File dir = cacheDir(root, "/list.m3u8");
        assertTrue(new File(dir, Md5Utils.getMD5(url) + ".m3u8").isFile());
        for (int i = 0; i < TS.length; i++)
            assertArrayEquals(TS[i], bytes(new File(dir, i + ".ts")));
        mgr.rollbackPreDownload(url);
        assertFalse(dir.exists());
    }

    @Test
    public void transferredMp4CacheIsReadFromTheSaveFolderOffline() throws Exception {
        Owner owner = new Owner(true);
        IWonderCacheTask t = start("/v.mp4", null, root, 0, owner);
        // The whole file is cached before the transfer.
        await("cached", () -> t.getDownloadedSize() == MP4.length);
        t.stop(owner);

        File saved = new File(root, "saved");
        // The copy is made under "saved" with the same hashed folder name.
        mgr.transferCache(base + "/v.mp4", root.getPath(), saved.getPath(), 0);
        File dir = cacheDir(saved, "/v.mp4");
        // In the copy, each range is its own file named by its offset; for example, 100000.seg
        // holds bytes 100000 to 199999.
        assertArrayEquals(Arrays.copyOfRange(MP4, 100000, 200000), bytes(new File(dir, "100000.seg")));

        // Request count baseline: reading the copy must fetch nothing.
        int seen = requests.size();
        IWonderCacheTask copy = start("/v.mp4", null, saved, 0, new Owner(false));
        copy.seek(0, 0, 0);
        assertArrayEquals(MP4, read(copy, Integer.MAX_VALUE));
        assertEquals(seen, requests.size());
    }

    @Test
    public void localPlaylistHelpersActOnTheCacheFolder() throws Exception {
        Owner owner = new Owner(true);
        IWonderCacheTask t = start("/list.m3u8", "movie.m3u8", root, 1, owner);
        await("all segments", () -> owner.completions.contains(true));
        t.stop(owner);
        String local = root + "/movie.m3u8";
        File dir = cacheDir(root, "/list.m3u8");
        // The local playlist's folder resolves to the hashed cache folder.
        assertEquals(dir.getAbsolutePath(), mgr.getLocalM3u8Dir(local));
        // Sum of the cached segment sizes, 120000.
        assertEquals(concat(TS).length, mgr.getRealFileSize(local));

        File saved = new File(root, "saved");
        mgr.transferCache(base + "/list.m3u8", root.getPath(), saved.getPath(), 2);
        File copy = cacheDir(saved, "/list.m3u8");
        for (int i = 0; i < TS.length; i++)
            assertArrayEquals(TS[i], bytes(new File(copy, i + ".ts")));
        // The transferred copy carries its own config.dat.
        assertTrue(new File(copy, "config.dat").isFile());

        // Deleting through the local playlist removes the original cache folder but not the
        // transferred copy.
        mgr.deleteCache(local);
        assertFalse(dir.exists());
        assertTrue(copy.exists());

        File open = new File(root, "live.m3u8");
        // No EXT-X-ENDLIST, so checkM3U8 gives -1.
        Files.writeString(open.toPath(), "#EXTM3U\n#EXTINF:10,\ns0.ts\n#EXTINF:10,\ns1.ts\n");
        assertEquals(-1, mgr.checkM3U8(open.getPath()));
        File clip = new File(root, "clip.mp4");
        Files.write(clip.toPath(), MP4);
        // A file that is not a playlist gives 0.
        assertEquals(0, mgr.checkM3U8(clip.getPath()));
    }

    @Test
    public void networkChangeRestartsAFailedDownloadOnWifiOnly() throws Exception {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Kept so the test can restore it later as the mobile network.
        NetworkInfo mobile = cm.getActiveNetworkInfo();
        // No active network: the first download fails, with every connection also refused.
        shadowOf(cm).setActiveNetworkInfo(null);
        refuse = true;
        Owner owner = new Owner(false);
        Mp4WonderCacheTask t = (Mp4WonderCacheTask) start("/v.mp4", null, root, 0, owner);
        await("offline error", () -> !owner.errors.isEmpty());
        // Code 3 is the error seen here while offline with refused connections.
        assertTrue(owner.errors.get(0).startsWith("3:"));
        // The server answers again, so any restart can succeed.
        refuse = false;

        mgr.onNetworkChanged(); // still offline: nothing
        // Still offline, so the failed head segment stays in ERROR.
        assertEquals(ByteRangeSegment.SegmentState.ERROR, t.headSegment.state);
        shadowOf(cm).setActiveNetworkInfo(mobile);
        mgr.onNetworkChanged(); // mobile: the error is cleared, no restart
        assertEquals(ByteRangeSegment.SegmentState.NOT_DOWNLOAD, t.headSegment.state);
        // A connected Wi-Fi network info replaces the mobile one.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        mgr.onNetworkChanged(); // Wi-Fi: the download starts again
        assertEquals(ByteRangeSegment.SegmentState.DOWNLOADING, t.headSegment.state);
        // The restarted download delivers the full file.
        assertArrayEquals(MP4, read(t, Integer.MAX_VALUE));
        t.stop(owner);
    }

    @Test
    public void notFoundEndsInErrorSix() throws Exception {
        // Error code 6 with the HTTP status 404 as its message.
        assertEquals("6:404", firstError("/gone.mp4", 0));
        assertEquals("/gone.mp4", requests.get(requests.size() - 1)); // the last try drops Range
    }

    // Answers a request with the whole body, as a server that ignores Range.
    static void answer(HttpExchange ex, byte[] body) throws IOException {
        // Always 200 with the whole body, whatever Range was asked.
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    @Test
    public void playlistAddressThatStaysInvalidGivesAFailedTask() {
        // The "%" in the address is not followed by two hex digits, so the task is created already
        // failed.
        IWonderCacheTask t = mgr.createCacheTask(base + "/50%off.m3u8", null, root.getPath(), 1);
        assertEquals(IWonderCacheTask.TaskState.State_Failed, t.getState());
    }

    @Test
    public void playlistRedirectedToAnInvalidAddressIsReadFromItsOwn() throws Exception {
        List<String> hits = new CopyOnWriteArrayList<>();
        // The first request is redirected to an invalid address; any later request is answered
        // with the playlist, so the task must fall back to its own URL.
        server.createContext("/moved.m3u8", ex -> {
            hits.add("moved");
            if (hits.size() == 1) { // the server itself refuses the new address
                ex.getResponseHeaders().set("Location", "/50%off.m3u8");
                ex.sendResponseHeaders(302, -1);
                ex.close();
            } else {
                answer(ex, PLAYLIST.getBytes(StandardCharsets.UTF_8));
            }
        });
        Owner owner = new Owner(false);
        IWonderCacheTask t = start("/moved.m3u8", null, root, 1, owner);
        t.seek(-1, 0, 0);
        assertEquals(PLAYLIST, new String(read(t, Integer.MAX_VALUE), StandardCharsets.UTF_8));
        t.stop(owner);
    }

    @Test
    public void masterPlaylistWithAnInvalidVariantEndsInErrorEleven() throws Exception {
        // A master playlist whose only variant address is invalid.
        server.createContext("/master.m3u8", ex -> answer(ex,
                "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\n50%off.m3u8\n".getBytes(StandardCharsets.UTF_8)));
        // Code 11 with an empty message.
        assertEquals("11:", firstError("/master.m3u8", 1));
    }

    @Test
    public void segmentSeekedToBeforeThePlaylistArrivesIsReadFirst() throws Exception {
        // The first playlist requests are refused, so the seek below happens before any playlist
        // has arrived.
        refuse = true;
        Owner owner = new Owner(false);
        IWonderCacheTask t = start("/list.m3u8", null, root, 1, owner);
        // Asks for segment 1 while the playlist is still missing.
        t.seek(1, 0, 0);
        refuse = false;
        // Waits until some segment is requested, which needs the playlist first.
        await("a segment asked for", () -> requests.stream().anyMatch(r -> r.startsWith("/s")));
        // Reading starts at segment 1 and runs to the end: 50000 + 30000 bytes.
        assertArrayEquals(concat(TS[1], TS[2]), read(t, Integer.MAX_VALUE));
        t.stop(owner);
    }

    @Test
    public void playingOnIntoASegmentKeepsItsDownload() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        List<String> hits = new CopyOnWriteArrayList<>();
        // Segment 1's handler counts requests and holds its answer until the gate opens.
        server.createContext("/s1.ts", ex -> {
            hits.add("s1");
            try {
                gate.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            answer(ex, TS[1]);
        });
        Owner owner = new Owner(false);
        IWonderCacheTask t = start("/list.m3u8", null, root, 1, owner);
        t.seek(-1, 0, 0);
        read(t, Integer.MAX_VALUE);
        t.seek(0, 0, 0);
        assertArrayEquals(TS[0], read(t, TS[0].length));
        // Segment 1 is requested as soon as segment 0 has been read.
        await("segment 1 asked for", () -> hits.size() == 1);
        // At the end of segment 0, with segment 1 still held, fillBuffer returns 0 for "try again"
        // rather than an end or an error.
        assertEquals(0, t.fillBuffer(new byte[8192], 0, 8192)); // the end of segment 0: on to segment 1
        gate.countDown();
        assertArrayEquals(concat(TS[1], TS[2]), read(t, Integer.MAX_VALUE));
        // Moving on into segment 1 reused the download already running instead of opening a second
        // one.
        assertEquals(1, hits.size());
        t.stop(owner);
    }

    @Test
    public void yunboPieceIsOpenedAgainAfterStop() throws Exception {
        // One piece that points at "/v.mp4" with the MP4's size; the JSON is URL-encoded after the
        // scheme below.
        String json = "{\"piece_info\":[{\"tc_url\":\"" + base + "/v.mp4\",\"tc_cookie\":\"\",\"piece_time\":8000,"
                + "\"tc_size\":" + MP4.length + "}]}";
        IWonderCacheTask t = mgr.createCacheTask("yunbo://" + URLEncoder.encode(json, "UTF-8"), null, root.getPath(), 0);
        // Stopped before any seek, so the seek below must open the piece again.
        t.stop();
        t.seek(0, 0, 0);
        assertArrayEquals(MP4, read(t, Integer.MAX_VALUE));
        t.stop();
    }

    @Test
    public void configSavedOverALongerOneKeepsOnlyItsSegments() {
        File file = new File(root, "config.dat");
        WonderCacheTaskConfig config = new WonderCacheTaskConfig();
        config.videoUrl = base + "/v.mp4";
        // Three segments at offsets 0, 100000 and 200000, each 100000 long.
        for (int i = 0; i < 3; i++) {
            WonderCacheTaskConfig.TaskSegment seg = new WonderCacheTaskConfig.TaskSegment();
            seg.segName = "0.seg";
            seg.fileOffset = seg.videoOffset = i * 100000;
            seg.segLength = 100000;
            config.segments.add(seg);
        }
        assertTrue(config.saveConfig(file));
        config.segments.subList(1, 3).clear(); // merged into one
        config.segments.get(0).segLength = MP4.length;
        // Saved over the longer file; loading must find only the one segment, not entries left
        // over from the first save.
        assertTrue(config.saveConfig(file));

        WonderCacheTaskConfig loaded = new WonderCacheTaskConfig();
        assertTrue(loaded.loadConfig(file));
        assertEquals(1, loaded.segments.size());
        assertEquals(MP4.length, loaded.segments.get(0).segLength);
    }

    @Test
    public void droppedConnectionEndsInNetworkError() throws Exception {
        Owner owner = new Owner(false);
        IWonderCacheTask t = start("/drop.mp4", null, root, 0, owner);
        // Waits for either kind of ending, so a wrong completion would fail the asserts below
        // instead of timing out.
        await("an end", () -> !owner.errors.isEmpty() || !owner.completions.isEmpty());
        assertEquals(List.of(), owner.completions);
        assertTrue(owner.errors.get(0), owner.errors.get(0).startsWith("3:java.io.IOException: Premature EOF"));
        // The server cut the body at the middle, so 150000 bytes were downloaded.
        assertEquals(MP4.length / 2, t.getDownloadedSize());
        t.stop(owner);
    }

    @Test
    public void memoryCacheSkipsInsideTheBufferFromTheLastSeek() throws Exception {
        Owner owner = new Owner(false);
        IWonderCacheTask t = start("/v.mp4", null, root, 2, owner);
        assertArrayEquals(Arrays.copyOf(MP4, 100000), read(t, 100000));
        t.seek(0, 50000, 0); // back: a new download from 50000
        // The downloaded size counts from the seek point: 300000 - 50000 = 250000.
        await("downloaded", () -> t.getDownloadedSize() == MP4.length - 50000);
        t.seek(0, 200000, 0); // ahead into the buffer
        // Serving this from the buffer at the new offset checks that the skip landed on the right
        // byte.
        assertArrayEquals(Arrays.copyOfRange(MP4, 200000, MP4.length), read(t, Integer.MAX_VALUE));
        t.stop(owner);
    }

    @Test
    public void memoryCacheResumesAtTheFirstUnreadByte() throws Exception {
        Owner owner = new Owner(false);
        IWonderCacheTask t = start("/v.mp4", null, root, 2, owner);
        assertArrayEquals(Arrays.copyOf(MP4, 100000), read(t, 100000));
        await("downloaded", () -> t.getDownloadedSize() == MP4.length);
        // A pause and resume after the full download must restart the download at the first unread
        // byte, 100000.
        t.pause(false);
        t.resume(false);
        assertArrayEquals(Arrays.copyOfRange(MP4, 100000, 150000), read(t, 50000));
        // The new download counts from 100000, so it reaches 300000 - 100000 = 200000.
        await("downloaded again", () -> t.getDownloadedSize() == MP4.length - 100000);
        t.seek(0, 250000, 0); // ahead into the buffer: no new request
        assertArrayEquals(Arrays.copyOfRange(MP4, 250000, MP4.length), read(t, Integer.MAX_VALUE));
        // Exactly two open-ended requests were made: the first from 0, the second from the resume
        // point.
        assertEquals(List.of("/v.mp4 bytes=0-", "/v.mp4 bytes=100000-"), requests);
        t.stop(owner);
    }

    @Test
    public void memoryCacheIgnoresTheCompletionOfAReplacedDownload() throws Exception {
        CountDownLatch end = new CountDownLatch(1);
        server.createContext("/hold.mp4", ex -> { // the whole file, Range or not; ends once let go
            // Length 0 makes the server send a chunked body of unknown length, so the response
            // stays open until the handler returns.
            ex.sendResponseHeaders(200, 0);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(MP4);
                os.flush();
                // Holds the response open up to five seconds after the whole file is written.
                end.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
        });
        Owner owner = new Owner(false);
        IWonderCacheTask t = start("/hold.mp4", null, root, 2, owner);
        // Reads 200000 bytes before the download is allowed to finish.
        assertArrayEquals(Arrays.copyOf(MP4, 200000), read(t, 200000));
        await("downloaded", () -> t.getDownloadedSize() == MP4.length);
        synchronized (t) { // the download's completion waits for the seek
            end.countDown();
            // Spins until some thread is inside onDownloadCompleted, so the seek below replaces a
            // download whose completion is already under way.
            await("completion", () -> Thread.getAllStackTraces().values().stream().anyMatch(stack ->
                    Arrays.stream(stack).anyMatch(f -> f.getMethodName().equals("onDownloadCompleted"))));
            t.seek(0, 100000, 0);
        }
        // After the seek, the data must come from 100000 to the end, not from the replaced
        // download's state.
        assertArrayEquals(Arrays.copyOfRange(MP4, 100000, MP4.length), read(t, Integer.MAX_VALUE));
        t.stop(owner);
    }

    @Test
    public void ringBufferSkippedToTheArrayEndIsEmpty() {
        // Capacity 10: writing 10 fills it, reading 4 then skipping 6 consumes everything, leaving
        // the read position at the end of the array.
        RingBuffer ring = new RingBuffer(10);
        byte[] b = new byte[10];
        assertEquals(10, ring.write(MP4, 0, 10));
        assertEquals(4, ring.read(b, 0, 4));
        ring.skip(6);
        assertEquals(0, ring.read(b, 0, 10));
    }

    @Test
    public void redirectWithoutLocationEndsInErrorSix() throws Exception {
        server.createContext("/moved.mp4", ex -> {
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        // A 302 without a Location header on a type 2 task gives code 6 with the status as its
        // message.
        assertEquals("6:302", firstError("/moved.mp4", 2));
    }

    @Test
    public void wholeBodyForARangedRequestGivesTheFileSize() throws Exception {
        server.createContext("/whole.mp4", ex -> answer(ex, MP4)); // a server without Range
        // The server ignores Range and answers 200 with all 300000 bytes.
        IHttpDownloader d = mgr.createDownloader(base + "/whole.mp4", 1000, -1);
        List<Long> sizes = new CopyOnWriteArrayList<>();
        d.setListener(new IHttpDownloader.IHttpDownloaderListener() {
            public void onConnected(IHttpDownloader dl, long time) { sizes.add(dl.getFileContentLength()); }
            public int onDownloadProgress(IHttpDownloader dl, byte[] buf, int off, int len, long pos) { return len; }
            public void onDownloadCompleted(IHttpDownloader dl) {}
            public void onError(IHttpDownloader dl, int code, String msg) {}
        });
        d.startDownload();
        await("connected", () -> !sizes.isEmpty());
        d.stop();
        // onConnected ran once and saw the whole file's length.
        assertEquals(List.of((long) MP4.length), sizes);
    }
}
