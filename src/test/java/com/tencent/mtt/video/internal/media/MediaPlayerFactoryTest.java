/*
 * Tests of the media layer's player factory and MediaPlayerImpl on Robolectric's shadow
 * MediaPlayer: which player a request gets, how listener calls are forwarded, how the single
 * hardware slot and its release callback pick the next decode type, how release flags keep calls
 * off a released device, how played time is summed, and how PlayerErrorHandler sorts engine error
 * codes. Each test shares one call log, filled by dynamic-proxy recorders that stand for
 * listeners, release callbacks or an engine player. The last two tests install the build's engine
 * libraries with Engine.install and ready the plugin before they ask for engine players.
 */
package com.tencent.mtt.video.internal.media;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.solletia.player.core.player.NativePlayerWrapperTest;
import com.tencent.common.plugin.QBZipPluginSessionManager.DecodeType;
import com.tencent.mtt.video.browser.export.media.IMediaPlayer;
import com.tencent.mtt.video.browser.export.media.IMediaPlayer.PlayerType;
import com.tencent.mtt.video.browser.export.player.ICallBackForReleaseUI;
import com.tencent.mtt.video.example.ExampleHost;
import com.tencent.mtt.video.internal.engine.VideoManager;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerFactoryTest {
    Application app;
    /**
     * Shared by every recorder a test makes, so one list holds the order of calls across all
     * listeners and callbacks.
     */
    final List<String> log = new ArrayList<>();

    // Logs every listener call; as an IMediaPlayer it stands for the engine's player.
    @SuppressWarnings("unchecked")
    <T> T recorder(Class<?>... types) {
        // The proxy implements every given interface at once, so one object can be handed to each
        // listener setter and the log shows the calls in order.
        return (T) Proxy.newProxyInstance(getClass().getClassLoader(), types, (p, m, a) -> {
            if (m.getName().equals("getPlayerType"))
                return PlayerType.WONDER_PLAYER;
            // Calls declared on IMediaPlayer itself or on Object are not logged, so a recorder
            // standing in for the engine player adds nothing. Any argument that is an IMediaPlayer
            // is logged as "mp", so entries look like "onInfo[mp, 3, 0]".
            if (m.getDeclaringClass() != IMediaPlayer.class && m.getDeclaringClass() != Object.class)
                log.add(m.getName() + (a == null ? "" : Arrays.stream(a).map(x -> x instanceof IMediaPlayer ? "mp" : String.valueOf(x)).toList()));
            // Answers false for boolean methods, 0 for int methods and null otherwise. For
            // example, a recorder OnErrorListener's onError returns false, and an Object hashCode
            // call returns 0.
            return m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null;
        });
    }

    /**
     * Always asks the factory for the system player type at 0, 0 with a fixed page URL, and casts
     * the result to MediaPlayerImpl.
     */
    MediaPlayerImpl create(DecodeType type, Object releaseListener) {
        return (MediaPlayerImpl) MediaPlayerFactory.createPlayer(app, type, PlayerType.SYSTEM_PLAYER, 0, 0,
                "http://127.0.0.1/page.html", releaseListener);
    }

    /**
     * Advances the main looper's virtual clock, which runs the shadow player's prepare, seek and
     * playback messages due within that time.
     */
    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each test starts with the video manager bound to an example host whose files live in a
        // new temporary folder.
        VideoManager.getInstance().init(app, new ExampleHost(Files.createTempDirectory("media").toFile()), 0);
        // Every data source gets a 5000 ms duration and no preparation delay, so prepareAsync
        // completes on the next idle.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    @After
    public void tearDown() {
        // Clears the plugin properties that Engine.install may have set, so a later test starts
        // with no engine.
        Engine.uninstall();
    }

    /**
     * The 10 ms idle lets the shadow's prepared message run before the caller checks state. The
     * impl is returned so it can be chained with create.
     */
    MediaPlayerImpl prepare(MediaPlayerImpl impl) throws Exception {
        impl.setDataSource(app, Uri.parse("file:///sdcard/clip.mp4"), Collections.singletonMap("user-agent", ExampleHost.UA));
        impl.prepareAsync();
        idleFor(10);
        return impl;
    }

    @Test
    public void systemPlayerPlaysFileToCompletion() throws Exception {
        MediaPlayerImpl impl = create(DecodeType.UNKNOW, null);
        assertTrue(impl.getPlayer() instanceof SystemMediaPlayer);
        Object l = recorder(IMediaPlayer.OnPreparedListener.class, IMediaPlayer.OnCompletionListener.class,
                IMediaPlayer.OnSeekCompleteListener.class, IMediaPlayer.OnInfoListener.class, IMediaPlayer.OnErrorListener.class,
                IMediaPlayer.OnVideoStartShowingListener.class, IMediaPlayer.PlayerListener.class);
        impl.setOnPreparedListener((IMediaPlayer.OnPreparedListener) l);
        impl.setOnCompletionListener((IMediaPlayer.OnCompletionListener) l);
        impl.setOnSeekCompleteListener((IMediaPlayer.OnSeekCompleteListener) l);
        impl.setOnInfoListener((IMediaPlayer.OnInfoListener) l);
        impl.setOnErrorListener((IMediaPlayer.OnErrorListener) l);
        impl.setOnVideoStartShowingListener((IMediaPlayer.OnVideoStartShowingListener) l);
        impl.setPlayerListener((IMediaPlayer.PlayerListener) l);
        prepare(impl);
        // Only the prepared listener has fired so far.
        assertEquals(List.of("onPrepared[mp]"), log);
        assertEquals(5000, impl.getDuration());
        assertFalse(impl.isLiveStreaming());

        impl.start();
        assertTrue(impl.isPlaying());
        ShadowMediaPlayer device = shadowOf((MediaPlayer) impl.getPlayer());
        // These are the platform info codes for video rendering start (3), buffering start (701)
        // and buffering end (702). The log below shows each is preceded by its own callback:
        // onVideoStartShowing, onNoVideoData and onHaveVideoData.
        device.invokeInfoListener(3, 0);
        device.invokeInfoListener(701, 0);
        device.invokeInfoListener(702, 0);
        impl.seekTo(3000);
        idleFor(10);
        impl.pause();
        assertFalse(impl.isPlaying());
        // The 20 ms tolerance allows for the clock having moved during the 10 ms idle after the
        // seek.
        assertEquals(3000, impl.getCurrentPosition(), 20);
        impl.start();
        // Playback resumes at 3000 ms, and 3000 + 2100 passes the 5000 ms duration, so
        // onCompletion fires before the injected error.
        idleFor(2100);
        device.invokeErrorListener(1, -1004);
        // The error is injected as the platform's unknown error (1) with the I/O extra (-1004) and
        // reaches the listener unchanged.
        assertEquals(List.of("onPrepared[mp]", "onVideoStartShowing[mp]", "onInfo[mp, 3, 0]", "onNoVideoData[mp]",
                "onInfo[mp, 701, 0]", "onHaveVideoData[mp]", "onInfo[mp, 702, 0]", "onSeekComplete[mp]",
                "onCompletion[mp]", "onError[mp, 1, -1004]"), log);
    }

    @Test
    public void wonderPlayerWithoutEngineIsNull() {
        assertNull(MediaPlayerFactory.createPlayer(app, DecodeType.UNKNOW, PlayerType.WONDER_PLAYER, 0, 0,
                "http://127.0.0.1/page.html", null));
    }

    @Test
    public void hardwareSlotDecidesNextDecodeTypeAndRelease() throws Exception {
        MediaPlayerImpl a = create(DecodeType.UNKNOW, null);
        a.setDisplay(new SurfaceView(app).getHolder());
        // While a's display holds the hardware slot, the next request resolves to software
        // decoding.
        assertEquals(DecodeType.SOFTWARE, MediaPlayerImpl.resolveDecodeType(app));
        a.reset();
        // no holder now: a software request asks nobody to release, and counts as hardware
        ICallBackForReleaseUI b = recorder(ICallBackForReleaseUI.class);
        assertEquals(DecodeType.HARDWARE, create(DecodeType.SOFTWARE, b).getDecodeType());
        assertEquals(DecodeType.HARDWARE, MediaPlayerImpl.resolveDecodeType(app));
        // a default request leaves the system-player holder alone, a software request asks it to switch
        create(DecodeType.UNKNOW, null);
        assertEquals(List.of(), log);
        // This default request passes b as its release callback. The following software request
        // then calls b once, with 0 and true.
        create(DecodeType.UNKNOW, b);
        create(DecodeType.SOFTWARE, null);
        assertEquals(List.of("releaseVideo[0, true]"), log);
    }

    @Test
    public void releaseFlagsGuardTheDevice() throws Exception {
        MediaPlayerImpl impl = prepare(create(DecodeType.UNKNOW, null));
        ShadowMediaPlayer device = shadowOf((MediaPlayer) impl.getPlayer());
        // ASSERT makes the shadow throw on any call invalid in its current state. A second reset
        // or release reaching the ended device would fail the test, so the final END state shows
        // that those calls were not forwarded.
        device.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        impl.start();
        impl.setDisplay(null);
        impl.reset();
        assertEquals(ShadowMediaPlayer.State.IDLE, device.getState());
        impl.release();
        assertEquals(ShadowMediaPlayer.State.END, device.getState());
        impl.reset();
        impl.release();
        assertEquals(ShadowMediaPlayer.State.END, device.getState());
    }

    @Test
    public void playedTimeAddsClosedIntervals() throws Exception {
        MediaPlayerImpl impl = prepare(create(DecodeType.UNKNOW, null));
        // -1 while nothing has been played yet.
        assertEquals(-1, impl.getPlayedTime());
        impl.start();
        idleFor(1000);
        impl.pause();
        idleFor(300);
        impl.pause();
        // Only the first 1000 ms interval counts. The 300 ms between the two pause calls is not
        // added, because the second pause closes no open interval.
        assertEquals(999, impl.getPlayedTime());
        impl.start();
        idleFor(500);
        impl.release();
        // release closes the second interval: 999 + 500 = 1499.
        assertEquals(1499, impl.getPlayedTime());
    }

    @Test
    public void engineErrorCodesSwitchOrReachCaller() throws Exception {
        MediaPlayerImpl impl = create(DecodeType.UNKNOW, recorder(ICallBackForReleaseUI.class));
        IMediaPlayer wonder = recorder(IMediaPlayer.class);
        impl.setOnErrorListener(recorder(IMediaPlayer.OnErrorListener.class));
        impl.setOnUpdateSurfaceListener(recorder(IMediaPlayer.OnUpdateSurfaceListener.class));
        PlayerErrorHandler handler = new PlayerErrorHandler(impl);
        // an error of the platform player goes straight to the caller
        assertTrue(handler.onError((IMediaPlayer) impl.getPlayer(), -10100, 0));
        assertEquals(List.of("onError[mp, -10100, 0]"), log);
        // a software-decoding engine owner: its fallback codes ask for the system player
        impl.mPlayer = wonder;
        impl.mDecodeType = DecodeType.SOFTWARE;
        log.clear();
        List<String> expected = new ArrayList<>();
        for (int what : new int[] {-10202, -10201, -10100, -10012}) {
            assertTrue(handler.onError(wonder, what, 0));
            // For each of these codes the handler first calls the release callback with 1 and
            // true, then asks the surface listener for the system player with hardware decoding
            // and passes on the original code.
            expected.addAll(List.of("releaseVideo[1, true]", "onUpdateSurface[SYSTEM_PLAYER, HARDWARE, " + what + "]"));
        }
        assertEquals(expected, log);
        // the software-decoding switch needs the engine library, so these reach the caller
        log.clear();
        // Each case below differs from the switching ones in one respect: a different code, a
        // non-zero extra, hardware decoding, or the surface flags already released. Each one
        // reaches onError unchanged.
        handler.onError(wonder, -10203, 0);
        handler.onError(wonder, -10100, 2);
        handler.onError(wonder, -7, 0);
        impl.mDecodeType = DecodeType.HARDWARE;
        handler.onError(wonder, -10100, 0);
        impl.mDecodeType = DecodeType.SOFTWARE;
        impl.mReleaseFlags = MediaPlayerImpl.SURFACE_FLAGS_RELEASED;
        handler.onError(wonder, -10100, 0);
        assertEquals(List.of("onError[mp, -10203, 0]", "onError[mp, -10100, 2]", "onError[mp, -7, 0]",
                "onError[mp, -10100, 0]", "onError[mp, -10100, 0]"), log);
    }

    @Test
    public void hardwarePlayerTheEngineCannotMakeLeavesTheSlotFree() throws Exception {
        Engine.install();
        // Readies the installed engine plugin so the factory can make engine players in this test.
        MediaCapabilityChecker.getInstance(app).prepareSoSessionIfNeed(1, null, false, false);
        // the engine makes players until it has no room for one more
        List<IMediaPlayer> players = new ArrayList<>();
        IMediaPlayer p;
        // The 1000 cap bounds the loop, and the assertion that it stopped earlier shows the engine
        // returned null once it was full.
        while (players.size() < 1000 && (p = MediaPlayerFactory.createPlayer(app, DecodeType.HARDWARE, PlayerType.WONDER_PLAYER,
                0, 0, "http://127.0.0.1/page.html", null)) != null)
            players.add(p);
        assertTrue(players.size() < 1000);
        // Even with the engine full, a software request still gets a system player.
        assertNotNull(create(DecodeType.SOFTWARE, null));
        // Releases the engine players this test made.
        players.forEach(IMediaPlayer::release);
    }

    @Test
    public void enginePlayerResetReportsTheErrorsOfItsNextSource() throws Exception {
        Engine.install();
        MediaCapabilityChecker.getInstance(app).prepareSoSessionIfNeed(1, null, false, false);
        File clip = new File(VideoManager.getInstance().getVideoHost().getVideoCacheDir(), "clip.mp4");
        Files.write(clip.toPath(), Engine.mp4(2000, 160, 120, 1000));
        // Both arguments are the software decode type's value.
        WonderPlayer wp = WonderPlayer.newInstance(DecodeType.SOFTWARE.value(), DecodeType.SOFTWARE.value());
        wp.setOnPreparedListener(recorder(IMediaPlayer.OnPreparedListener.class));
        wp.setOnErrorListener(recorder(IMediaPlayer.OnErrorListener.class));
        wp.setDataSource(app, Uri.fromFile(clip), null);
        wp.prepareAsync();
        NativePlayerWrapperTest.until(() -> log.contains("onPrepared[mp]"));
        // reset clears the prepared source. The next error, for a file that does not exist, must
        // still reach the same error listener as "onError[mp, 1, 0]".
        wp.reset();
        wp.setDataSource(app, Uri.fromFile(new File(clip.getParent(), "missing.mp4")), null);
        wp.prepareAsync();
        NativePlayerWrapperTest.until(() -> log.contains("onError[mp, 1, 0]"));
        wp.release();
    }
}
