/*
 * Checks the screen state that the engine keeps for players. FullScreenManager sets the fullscreen
 * flag, orientation and brightness per player key and restores them when the last player goes.
 * WakeLockManager keeps the screen on per owner, with a window flag when there is an activity and
 * a wake lock otherwise. Engine and P2P players keep their surface view on only while playing.
 * tearDown stops the P2P service and uninstalls the engine, which the player tests install.
 */
package com.tencent.mtt.video.internal.engine;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import com.solletia.player.core.player.NativePlayerWrapper;
import com.solletia.player.core.player.NativePlayerWrapperTest;
import com.tencent.common.plugin.QBZipPluginSessionManager.DecodeType;
import com.tencent.mtt.video.browser.export.media.IMediaPlayer;
import com.tencent.mtt.video.browser.export.media.IMediaPlayer.PlayerType;
import com.tencent.mtt.video.example.ExampleDevice;
import com.tencent.mtt.video.example.ExampleHost;
import com.tencent.mtt.video.export.PlayerEnv;
import com.tencent.mtt.video.internal.media.Engine;
import com.tencent.mtt.video.internal.media.MediaCapabilityChecker;
import com.tencent.mtt.video.internal.media.MediaPlayerFactory;

@RunWith(RobolectricTestRunner.class)
public class ScreenKeepingTest {
    /**
     * JUnit makes a new test instance per test, so each test gets a freshly set-up activity.
     */
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    static boolean has(Window w, int flag) {
        // True when every bit of flag is set in the window's attribute flags.
        return (w.getAttributes().flags & flag) != 0;
    }

    @After
    public void tearDown() {
        NativePlayerWrapper.stopP2pService();
        Engine.uninstall();
    }

    /** A surface view shown in the activity, with the surface the device gives it. */
    SurfaceView shownSurfaceView() {
        SurfaceView view = new SurfaceView(activity);
        activity.setContentView(view);
        ExampleDevice.giveSurfaces();
        return view;
    }

    @Test
    public void fullScreenLastsUntilTheLastPlayerLeaves() {
        // The env answers only getContext with the activity; every other method returns null.
        PlayerEnv env = (PlayerEnv) Proxy.newProxyInstance(PlayerEnv.class.getClassLoader(),
                new Class<?>[] { PlayerEnv.class }, (p, m, a) -> m.getName().equals("getContext") ? activity : null);
        Window w = activity.getWindow();
        // Orientation and brightness are saved to check that leaving full screen restores them.
        int orientation = activity.getRequestedOrientation();
        float brightness = w.getAttributes().screenBrightness;
        FullScreenManager fs = FullScreenManager.getInstance();

        fs.enterFullScreen("a", env);
        // Per the asserts below, mode 2 requests landscape and mode 3 portrait.
        fs.updateScreenMode("a", 2, env);
        assertTrue(has(w, WindowManager.LayoutParams.FLAG_FULLSCREEN));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        fs.enterFullScreen("b", env);
        // The latest player's mode wins over the earlier one's.
        fs.updateScreenMode("b", 3, env);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // Brightness is changed during full screen, and it must be back to the saved value at the
        // end.
        FullScreenManager.setWindowBrightness(w, 0.1f);

        fs.exitFullScreen("a", env);
        // "b" is still full screen, so exiting "a" keeps the flag.
        assertTrue(has(w, WindowManager.LayoutParams.FLAG_FULLSCREEN));
        fs.removePlayer("b", env);
        // Once the last player is removed, the flag is cleared and orientation and brightness are
        // restored.
        assertFalse(has(w, WindowManager.LayoutParams.FLAG_FULLSCREEN));
        assertEquals(orientation, activity.getRequestedOrientation());
        // A delta of 0 demands the exact saved brightness.
        assertEquals(brightness, w.getAttributes().screenBrightness, 0f);
    }

    @Test
    public void screenStaysOnWhileAnyPlayerHoldsIt() throws Exception {
        VideoManager.getInstance().init(RuntimeEnvironment.getApplication(),
                new ExampleHost(Files.createTempDirectory("wl").toFile()), 0);
        WakeLockManager locks = VideoManager.getInstance().getWakeLockManager();
        Object p1 = new Object(), p2 = new Object();
        Window w = activity.getWindow();

        locks.acquire(p1, activity);
        locks.acquire(p2, activity);
        locks.release(p1, activity);
        // The flag stays while any owner still holds it and goes only when the last one releases.
        assertTrue(has(w, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        locks.release(p2, activity);
        assertFalse(has(w, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));

        // a player without an activity holds a wake lock instead
        locks.acquire(p1, null);
        // With no activity there is no window to flag, so acquire takes a wake lock and release
        // frees it.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        locks.release(p1, null);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void enginePlayerKeepsTheScreenOnOnlyWhilePlaying() throws Exception {
        // The engine must be installed before the session is prepared and the player is created.
        Engine.install();
        Application app = RuntimeEnvironment.getApplication();
        File dir = Files.createTempDirectory("keep").toFile();
        VideoManager.getInstance().init(app, new ExampleHost(dir), 0);
        MediaCapabilityChecker.getInstance(app).prepareSoSessionIfNeed(1, null, false, false);
        File clip = new File(dir, "clip.mp4");
        Files.write(clip.toPath(), Engine.mp4(5000, 160, 120, 1000));
        IMediaPlayer mp = MediaPlayerFactory.createPlayer(app, DecodeType.SOFTWARE, PlayerType.WONDER_PLAYER, 0, 0,
                "http://127.0.0.1/page.html", null);
        List<String> log = new ArrayList<>();
        mp.setOnPreparedListener(p -> log.add("prepared"));
        SurfaceView view = shownSurfaceView();
        // The display is set before setScreenOnWhilePlaying so that the flag has a view to act on.
        mp.setDisplay(view.getHolder());
        mp.setScreenOnWhilePlaying(true);
        mp.setDataSource(app, Uri.fromFile(clip), Collections.emptyMap());
        mp.prepareAsync();
        // until from the P2P test pumps the main looper so the prepared callback can arrive.
        NativePlayerWrapperTest.until(() -> log.contains("prepared"));
        mp.start();
        assertTrue(view.getKeepScreenOn());
        mp.pause();
        // Pausing clears keepScreenOn on the holder's view, and start set it.
        assertFalse(view.getKeepScreenOn());
        mp.release();
    }

    @Test
    public void p2pPlayerKeepsTheScreenOnOnlyWhilePlaying() throws Exception {
        // No data source is set, yet start and pause must still toggle the view's flag.
        IMediaPlayer mp = NativePlayerWrapperTest.qvodPlayer(new CopyOnWriteArrayList<>());
        SurfaceView view = shownSurfaceView();
        mp.setDisplay(view.getHolder());
        mp.start();
        assertTrue(view.getKeepScreenOn());
        mp.pause();
        assertFalse(view.getKeepScreenOn());
    }
}
