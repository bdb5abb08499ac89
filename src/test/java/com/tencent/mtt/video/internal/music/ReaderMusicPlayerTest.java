/*
 * Drives ReaderMusicPlayer over Robolectric's shadow MediaPlayer and records every IMusicEvent
 * call in one log. Each shadow created is collected, so a test can inject errors into the first
 * device and check its state. One test plays through prepare, seek, pause, completion and an
 * error. The other makes the data source throw and then tries the engine path with no plugin
 * available.
 */
package com.tencent.mtt.video.internal.music;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.tencent.mtt.video.browser.export.player.IMusicEvent;

@RunWith(RobolectricTestRunner.class)
public class ReaderMusicPlayerTest {
    static final String PATH = "/sdcard/book/theme.mp3";
    Application app;
    final List<String> log = new ArrayList<>();
    /**
     * Filled by the create listener in creation order, so index 0 is the first platform player the
     * music player made.
     */
    final List<ShadowMediaPlayer> devices = new ArrayList<>();
    ReaderMusicPlayer music;

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every source lasts 5000 ms and prepares without delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> devices.add(shadow));
        music = ReaderMusicPlayer.create(app);
        music.setMusicPath(PATH);
        // log.add returns true, so the ternary yields null either way; the proxy only records the
        // name and arguments.
        music.setEvent((IMusicEvent) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IMusicEvent.class},
                (p, m, a) -> log.add(m.getName() + (a == null ? "" : Arrays.toString(a))) ? null : null));
    }

    @Test
    public void systemPlayerEventsReachTheEvent() {
        music.preLoad(false);
        idleFor(10);
        assertEquals(5000, music.getDuration());
        music.start();
        assertTrue(music.isPlaying());
        music.seekTo(2000);
        idleFor(10);
        music.pause();
        assertFalse(music.isPlaying());
        music.start();
        // Playback resumes at 2000 ms, and 2000 + 3100 passes the 5000 ms duration, so the first
        // onMusicCompletion comes before the injected error.
        idleFor(3100);
        devices.get(0).invokeErrorListener(1, -1004);
        // the error is left unhandled, so the device completes after it
        assertEquals(List.of("onMusicPrepare", "onMusicSeekCompletion[2000]", "onMusicCompletion",
                "onMusicError[1, -1004]", "onMusicCompletion"), log);
        music.release();
        // release ends the underlying device.
        assertEquals(ShadowMediaPlayer.State.END, devices.get(0).getState());
    }

    @Test
    public void failuresReachTheEvent() {
        // Makes the shadow throw this IOException when the player sets PATH as its data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(PATH), null), new IOException("unreadable"));
        music.preLoad(false);
        // The failure comes back synchronously inside preLoad(false) as onPrepareFinished with -1.
        assertEquals(List.of("onPrepareFinished[-1, 0]"), log);
        log.clear();
        // no engine plugin installed nor a server with it: on 2G the reader is asked; a second preLoad reuses the session
        music.preLoad(true);
        music.preLoad(true);
        assertEquals(List.of("onDownloadWillStart", "onNeedDownloadWonderPlayer[mp3, , false]"), log);
    }
}
