/*
 * Plays reader music through the engine plugin built by the build. One test starts with no plugin
 * and a plugin server, so preLoad asks the reader, downloads the library and then plays an
 * Engine.mp4 audio-only clip to its end. The other reads an MP3's duration from its first frame
 * header. until polls in real time while idling the main looper, because the engine's events
 * arrive while the test waits.
 */
package com.tencent.mtt.video.internal.music;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.tencent.common.utils.StringUtils;
import com.tencent.mtt.video.browser.export.player.IMusicEvent;
import com.tencent.mtt.video.example.ExampleHost;
import com.tencent.mtt.video.internal.engine.VideoManager;
import com.tencent.mtt.video.internal.media.Engine;

/** The reader's music through the engine stand-in (the build's library, installed as the plugin). */
@RunWith(RobolectricTestRunner.class)
public class ReaderMusicEngineTest {
    @After
    public void tearDown() {
        Engine.uninstall();
    }

    /**
     * Polls every 20 ms for at most 3000 ms of real time and idles the main looper each round, so
     * messages posted from engine threads are delivered. It fails if the condition still does not
     * hold at the end.
     */
    static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 3000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void preLoadDownloadsTheMissingEngineOnceTheReaderAgreesAndPlaysThroughIt() throws Exception {
        File lib = new File(System.getProperty("video.engine.dir"), "libvideoplayer.so");
        // The server is the folder holding the built library, so the download finds
        // libvideoplayer.so there.
        Engine.serve(lib.getParent());
        Application app = RuntimeEnvironment.getApplication();
        File dir = Files.createTempDirectory("music").toFile();
        VideoManager.getInstance().init(app, new ExampleHost(dir), 0);
        File theme = new File(dir, "theme.m4a");
        // Width 0 leaves out the track box, giving a 600 ms file with only a movie header and
        // data.
        Files.write(theme.toPath(), Engine.mp4(600, 0, 0, 1000));
        // A copy-on-write list, so until can read it while events are added.
        List<String> log = new CopyOnWriteArrayList<>();
        ReaderMusicPlayer music = ReaderMusicPlayer.create(app);
        music.setMusicPath(theme.getPath());
        // on 2G (the device's network) the reader is asked, and it says to download
        music.setEvent((IMusicEvent) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IMusicEvent.class},
                (p, m, a) -> {
                    log.add(m.getName() + (a == null ? "" : Arrays.toString(a)));
                    // Saying yes from inside the callback: loadOrDownlad(1) starts the download
                    // the reader was asked about.
                    if (m.getName().equals("onNeedDownloadWonderPlayer"))
                        music.loadOrDownlad(1);
                    return null;
                }));
        music.preLoad(true);
        until(() -> log.contains("onMusicPrepare"));
        assertEquals(600, music.getDuration());
        music.start();
        assertTrue(music.isPlaying());
        until(() -> log.contains("onMusicCompletion"));
        // The size offered to the reader is the library's length as a size string, and the
        // download start reports that length in bytes.
        assertEquals(List.of("onDownloadWillStart", "onNeedDownloadWonderPlayer[m4a, " + StringUtils.getSizeString((int) lib.length())
                + ", false]", "onDownloadStart[" + lib.length() + "]"), log.subList(0, 3));
        // Checks the last five events: the download reaches 100%, preparation finishes with 0, 0,
        // and the music prepares, buffers fully and completes.
        assertEquals(List.of("onDownloadProgress[100]", "onPrepareFinished[0, 0]", "onMusicPrepare", "onMusicBufferingUpdate[100]",
                "onMusicCompletion"), log.subList(log.size() - 5, log.size()));
        // After completion the position equals the 600 ms duration.
        assertEquals(600, music.getCurrentPosition());
        music.release();
    }

    @Test
    public void mp3LastsAsItsFrameHeaderSays() throws Exception {
        Engine.install();
        Application app = RuntimeEnvironment.getApplication();
        File dir = Files.createTempDirectory("music").toFile();
        VideoManager.getInstance().init(app, new ExampleHost(dir), 0);
        // 4.5 s at 128 kbit/s (MPEG-1 layer III, 44.1 kHz)
        byte[] mp3 = new byte[72000];
        mp3[0] = (byte) 0xff;
        mp3[1] = (byte) 0xfb;
        mp3[2] = (byte) 0x90;
        File song = new File(dir, "song.mp3");
        Files.write(song.toPath(), mp3);
        ReaderMusicPlayer music = ReaderMusicPlayer.create(app);
        music.setMusicPath(song.getPath());
        music.preLoad(true);
        until(() -> music.getDuration() > 0);
        assertEquals(4500, music.getDuration());
        music.release();
    }
}
