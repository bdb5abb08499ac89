package com.tencent.mtt.video.internal.engine;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import com.tencent.mtt.video.example.ExampleHost;
import com.tencent.mtt.video.export.PlayerEnv;

@RunWith(RobolectricTestRunner.class)
public class ScreenKeepingTest {
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    static boolean has(Window w, int flag) {
        return (w.getAttributes().flags & flag) != 0;
    }

    @Test
    public void fullScreenLastsUntilTheLastPlayerLeaves() {
        PlayerEnv env = (PlayerEnv) Proxy.newProxyInstance(PlayerEnv.class.getClassLoader(),
                new Class<?>[] { PlayerEnv.class }, (p, m, a) -> m.getName().equals("getContext") ? activity : null);
        Window w = activity.getWindow();
        int orientation = activity.getRequestedOrientation();
        float brightness = w.getAttributes().screenBrightness;
        FullScreenManager fs = FullScreenManager.getInstance();

        fs.enterFullScreen("a", env);
        fs.updateScreenMode("a", 2, env);
        assertTrue(has(w, WindowManager.LayoutParams.FLAG_FULLSCREEN));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        fs.enterFullScreen("b", env);
        fs.updateScreenMode("b", 3, env);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        FullScreenManager.setWindowBrightness(w, 0.1f);

        fs.exitFullScreen("a", env);
        assertTrue(has(w, WindowManager.LayoutParams.FLAG_FULLSCREEN));
        fs.removePlayer("b", env);
        assertFalse(has(w, WindowManager.LayoutParams.FLAG_FULLSCREEN));
        assertEquals(orientation, activity.getRequestedOrientation());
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
        assertTrue(has(w, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        locks.release(p2, activity);
        assertFalse(has(w, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));

        // a player without an activity holds a wake lock instead
        locks.acquire(p1, null);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        locks.release(p1, null);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
