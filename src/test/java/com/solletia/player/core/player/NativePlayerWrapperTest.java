/*
 * Drives a player with a P2P source end to end under Robolectric. qvodPlayer installs the engine,
 * prepares the library session, starts the P2P service and waits for a P2P listener report; only
 * then does it build a player whose prepared and error listeners append to a shared log. The tests
 * write a data file named after the hash under the app's p2p directory, set a link naming it, and
 * poll the log with until, which also runs the main looper's posted work. tearDown stops the
 * service and uninstalls the engine so the next test starts from nothing.
 */
package com.solletia.player.core.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.graphics.SurfaceTexture;
import android.os.Environment;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import com.tencent.common.plugin.QBZipPluginSessionManager;
import com.tencent.common.plugin.QBZipPluginSessionManager.DecodeType;
import com.tencent.mtt.video.browser.export.media.IMediaPlayer;
import com.tencent.mtt.video.browser.export.media.IMediaPlayer.PlayerType;
import com.tencent.mtt.video.internal.media.Engine;
import com.tencent.mtt.video.internal.media.MediaCapabilityChecker;
import com.tencent.mtt.video.internal.media.MediaPlayerFactory;

/** A P2P source through the P2P engine stand-in (the build's library, installed as the plugin). */
@RunWith(RobolectricTestRunner.class)
public class NativePlayerWrapperTest {
    /**
     * A thread-safe list, so callbacks can add entries from any thread while until reads it.
     */
    final List<String> log = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() {
        // The service is stopped before the engine it was started from is removed.
        NativePlayerWrapper.stopP2pService();
        Engine.uninstall();
    }

    public static void until(BooleanSupplier done) throws InterruptedException {
        // Polls for at most 5 s of real time in 20 ms steps. The sleep gives other threads time,
        // and idleFor moves the paused main looper on by 20 ms so that posted callbacks run. The
        // final assert fails the test if the condition never became true.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * As the player starts a P2P source: the session loads the engine, then the P2P service starts; the factory's
     * player, whose listeners write to the log.
     */
    public static IMediaPlayer qvodPlayer(List<String> log) throws Exception {
        Engine.install();
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaCapabilityChecker.getInstance(app).prepareSoSessionIfNeed(2, null, false, false);
        // startP2pService returns false on failure; the path comes from the session prepared on
        // the line above.
        assertTrue(NativePlayerWrapper.startP2pService(app, QBZipPluginSessionManager.getInstance(app).geQVODLibPath()));
        NativePlayerWrapper.getInstance().setP2pListener((id, progress) -> log.add("p2p " + id));
        // The player is created only after the listener has logged id 28.
        until(() -> log.contains("p2p 28"));
        IMediaPlayer mp = MediaPlayerFactory.createPlayer(app, DecodeType.QVOD, PlayerType.QVOD_PLAYER, 0, 0,
                "http://127.0.0.1/page.html", null);
        mp.setOnPreparedListener(p -> log.add("prepared " + p.getDuration()));
        mp.setOnErrorListener((p, what, extra) -> log.add("error " + what));
        return mp;
    }

    @Test
    public void qvodSourcePlaysAndReportsP2pErrors() throws Exception {
        IMediaPlayer mp = qvodPlayer(log);
        Application app = RuntimeEnvironment.getApplication();
        // The hash names the data file and is the second field of the link.
        String hash = "0123456789ABCDEF0123456789ABCDEF01234567";
        // the view's surface (Robolectric's holders give none)
        Surface surface = new Surface(new SurfaceTexture(1));
        mp.setDisplay((SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {SurfaceHolder.class},
                (p, m, a) -> m.getName().equals("getSurface") ? surface : null));
        // the SDK holds the first part of the hash's data: the header of a 5 s video
        byte[] mp4 = Engine.mp4(5000, 320, 240, 64 * 1024);
        File data = new File(app.getFilesDir(), "p2p/" + hash);
        // Only the first 1024 bytes exist at first, yet that is enough for prepare to report the
        // duration and size.
        Files.write(data.toPath(), Arrays.copyOf(mp4, 1024));
        mp.setDataSource(app, Uri.parse("qvod://" + mp4.length + "|" + hash + "|clip.mp4|"), Collections.emptyMap());
        // The prepared listener logs getDuration, so 5000 means the 5000 ms clip was read.
        until(() -> log.contains("prepared 5000"));
        assertEquals(320, mp.getVideoWidth());
        assertEquals(240, mp.getVideoHeight());
        mp.start();
        // the SDK receives the rest: the player reports its download speed
        Files.write(data.toPath(), mp4);
        // Reaching 1000 ms of position means playback went on past the bytes first written.
        until(() -> mp.getCurrentPosition() >= 1000);
        assertTrue(mp.isPlaying());
        assertTrue(NativePlayerN.getInstance().getDownloadSpeed() > 0);
        // The static listeners are called directly; each call must end as an error on the player's
        // listener.
        NativePlayerWrapper.diskFullListener.onP2pErrorWithDiskNotEnough();
        NativePlayerWrapper.stateListener.onP2PStateChanged(2);
        // The test waits for -100021 and then requires -100020 to be logged as well.
        until(() -> log.contains("error -100021"));
        assertTrue(log.contains("error -100020"));
    }

    @Test
    public void qvodLinkThePlayerCannotReadReportsAnError() throws Exception {
        IMediaPlayer mp = qvodPlayer(log);
        // a link without the size of its file
        mp.setDataSource(RuntimeEnvironment.getApplication(), Uri.parse("qvod://|0123456789ABCDEF0123456789ABCDEF01234567|clip.mp4|"),
                Collections.emptyMap());
        // Without the size field the link cannot be read, and the error listener gets -100001.
        until(() -> log.contains("error -100001"));
    }
}
