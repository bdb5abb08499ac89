/*
 * Tests how cache folders are cleaned. CleanDirRunnable is run with a policy that deletes anything
 * offered but asks to stop, which shows that the oldest folder is offered first.
 * WonderCacheManager.clear() must remove only hidden folders that are old enough and not saved in
 * downloader mode. userDeleteCacheFile() must spare the caches of a registered task, caches the
 * host reports as in use, and downloader caches. Folder ages are set by backdating modification
 * times. The manager's cleanups finish asynchronously, so the tests poll with waitGone before
 * asserting.
 */
package com.tencent.mtt.video.internal.wondercache;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.tencent.common.utils.Md5Utils;
import com.tencent.mtt.video.example.ExampleHost;
import com.tencent.mtt.video.internal.engine.VideoManager;

@RunWith(RobolectricTestRunner.class)
public class CacheCleanerTest {

    /**
     * Creates a folder and backdates its modification time by age milliseconds; for example, 60000
     * makes it a minute old.
     */
    static File dir(File root, String name, long age) {
        File d = new File(root, name);
        d.mkdirs();
        d.setLastModified(System.currentTimeMillis() - age);
        return d;
    }

    /**
     * Polls up to 100 times at 20 ms, about two seconds, and returns silently if the file stays;
     * the caller's assertion reports the failure.
     */
    static void waitGone(File f) throws InterruptedException {
        for (int i = 0; i < 100 && f.exists(); i++)
            Thread.sleep(20);
    }

    @Test
    public void oldestEntryIsDeletedFirst() throws Exception {
        File root = Files.createTempDirectory("clean").toFile();
        File newer = dir(root, ".b", 1000);
        File oldest = dir(root, ".a", 60000);
        // Deletes whatever it is offered but never continues, so exactly one folder goes and that
        // shows the order of the walk.
        CacheCleanerBase onlyOne = new CacheCleanerBase() {
            public boolean shouldContinue() { return false; }
            public boolean shouldDelete(File f) { return true; }
        };
        // Runs synchronously on the test thread, so the result can be checked at once.
        new CleanDirRunnable(onlyOne, root.getPath()).run();
        assertFalse(oldest.exists());
        assertTrue(newer.exists());
    }

    @Test
    public void clearDeletesOnlyExpiredUnusedCacheDirs() throws Exception {
        File root = Files.createTempDirectory("clean").toFile();
        VideoManager.getInstance().init(RuntimeEnvironment.getApplication(), new ExampleHost(root), 0);
        WonderCacheManager mgr = new WonderCacheManager();
        mgr.setMediaDirPath(root.getPath());
        // 3 * 3600 * 1000 = 10,800,000 ms, three hours old.
        File expired = dir(root, ".expired", 3 * 3600 * 1000L);
        File recent = dir(root, ".recent", 1000);
        // Old, but without a leading dot, and expected to survive.
        File plain = dir(root, "saved", 3 * 3600 * 1000L);
        File downloader = dir(root, ".downloader", 3 * 3600 * 1000L);
        WonderCacheTaskConfig config = new WonderCacheTaskConfig();
        config.videoUrl = "http://127.0.0.1/v.mp4";
        config.inDownloaderModel = 1;
        // Writing config.dat changes the folder's modification time, so the next line backdates it
        // again.
        config.saveConfig(new File(downloader, "config.dat"));
        downloader.setLastModified(System.currentTimeMillis() - 3 * 3600 * 1000L);

        mgr.clear();
        waitGone(expired);
        // Waits a little longer so that any other deletion still running would show before the
        // survivors are checked.
        Thread.sleep(100);
        assertFalse(expired.exists());
        assertTrue(recent.exists());
        assertTrue(plain.exists());
        assertTrue(downloader.exists());
    }

    /**
     * Builds a cache folder named like the manager's own, a dot followed by the MD5 of the URL,
     * with a saved config; it is backdated after the config is written for the same reason as
     * above.
     */
    static File cache(File root, String url, int inDownloaderModel, long age) {
        File d = dir(root, "." + Md5Utils.getMD5(url), age);
        WonderCacheTaskConfig config = new WonderCacheTaskConfig();
        config.videoUrl = url;
        config.inDownloaderModel = inDownloaderModel;
        config.saveConfig(new File(d, "config.dat"));
        d.setLastModified(System.currentTimeMillis() - age);
        return d;
    }

    @Test
    public void userDeleteKeepsOnlyCachesInUse() throws Exception {
        File root = Files.createTempDirectory("clean").toFile();
        // The host reports a cache as in use only for URLs ending in "/shown.mp4".
        VideoManager.getInstance().init(RuntimeEnvironment.getApplication(), new ExampleHost(root) {
            public boolean isCacheUsing(String url) { return url.endsWith("/shown.mp4"); }
        }, 0);
        WonderCacheManager mgr = new WonderCacheManager();
        mgr.setMediaDirPath(root.getPath());
        String playing = "http://127.0.0.1/playing.mp4";
        File live = cache(root, playing, 0, 5000);
        // A task registered under this URL marks its cache as live, so the cleanup keeps it.
        mgr.putCacheTask(playing, mgr.createCacheTask(playing, null, root.getPath(), 2));
        File shown = cache(root, "http://127.0.0.1/shown.mp4", 0, 5000);
        // Saved in downloader mode (1), so it is kept.
        File saved = cache(root, "http://127.0.0.1/saved.mp4", 1, 5000);
        File recent = cache(root, "http://127.0.0.1/recent.mp4", 0, 1000); // the newest: cleaned last

        mgr.userDeleteCacheFile();
        // Waiting for the newest folder covers the whole cleanup pass before the survivors are
        // checked.
        waitGone(recent);
        assertFalse(recent.exists());
        assertTrue(live.exists());
        assertTrue(shown.exists());
        assertTrue(saved.exists());
    }
}
