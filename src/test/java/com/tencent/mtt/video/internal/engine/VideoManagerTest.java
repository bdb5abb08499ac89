/*
 * Tests VideoManager as the process-wide hub. It moves one active flag between players, passes
 * screen, connectivity and battery broadcasts on to players, status controllers and cache tasks,
 * pauses the active player on audio focus loss, and keeps a 2G/3G confirm time. init re-inits the
 * singleton with a host over a fresh temp directory before each test. Players are dynamic proxies
 * that record method names, so asserts compare exact call lists.
 */
package com.tencent.mtt.video.internal.engine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.tencent.mtt.video.browser.export.wc.IWonderCacheTask.TaskState;
import com.tencent.common.resources.TESResources;
import com.tencent.mtt.video.example.ExampleHost;
import com.tencent.mtt.video.internal.player.ui.SystemStatusController;
import com.tencent.mtt.video.internal.player.ui.controls.VideoMediaControllerView;
import com.tencent.mtt.video.internal.player.PlayerHost;
import com.tencent.mtt.video.internal.wondercache.MemoryWonderCacheTask;
import com.tencent.mtt.video.internal.wondercache.WonderCacheManager;

@RunWith(RobolectricTestRunner.class)
public class VideoManagerTest {
    Application app;
    VideoManager vm;

    @Before
    public void init() throws Exception {
        app = RuntimeEnvironment.getApplication();
        vm = VideoManager.getInstance();
        // The singleton outlives each test, so init runs again every time.
        vm.init(app, new ExampleHost(Files.createTempDirectory("vm").toFile()), 0);
    }

    /** A player that records the calls the engine makes on it. */
    static PlayerHost player(List<String> calls) {
        // equals, hashCode and toString go by identity and are not recorded, so proxies can be
        // kept in collections. Every other call is logged by name and returns false, 0 or null by
        // its return type.
        return (PlayerHost) Proxy.newProxyInstance(PlayerHost.class.getClassLoader(),
                new Class<?>[] { PlayerHost.class }, (p, m, a) -> {
                    switch (m.getName()) {
                    case "equals": return p == a[0];
                    case "hashCode": return System.identityHashCode(p);
                    case "toString": return "player";
                    }
                    calls.add(m.getName());
                    Class<?> r = m.getReturnType();
                    return r == boolean.class ? Boolean.FALSE : r == int.class ? Integer.valueOf(0) : null;
                });
    }

    void sendAndIdle(Intent intent) {
        // sendBroadcast only queues delivery; idling the main looper runs the receivers.
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The controller's view, recording what its status bar is told. */
    static class StatusView extends VideoMediaControllerView {
        final List<Object> shown = new ArrayList<>();
        StatusView(Context c) { super(c); }
        /**
         * Both overrides record what was shown and report it as handled.
         */
        @Override public boolean setTopBarStatusIcon(Drawable bg) { shown.add(bg); return true; }
        @Override public boolean updateTopBar(int level, boolean charging) { shown.add(level); return true; }
    }

    static Drawable icon(String name) {
        // Drawables are new objects on each load, so tests compare their resource ids instead.
        return TESResources.getDrawable(name);
    }

    @Test
    public void connectivityChangeReachesStatusBarPlayersAndCacheTasks() {
        StatusView view = new StatusView(app);
        new SystemStatusController(view);
        // Building the controller hooks it to the view and may show a status at once; clearing
        // leaves only later updates.
        view.shown.clear();
        List<String> calls = new ArrayList<>();
        // The active player is the one that must receive onNetworkChanged.
        vm.requestActive(player(calls));
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo edge = cm.getActiveNetworkInfo();

        // the network drops and a memory cache task fails
        shadowOf(cm).setActiveNetworkInfo(null);
        WonderCacheManager cache = vm.getWonderCacheMgr();
        String url = "http://127.0.0.1:9/v.mp4";
        // The cast holds only if these arguments make the manager create a memory task.
        MemoryWonderCacheTask task = (MemoryWonderCacheTask) cache.createCacheTask(url, null, null, 2);
        cache.putCacheTask(url, task);
        // The error puts the task in State_Failed before the broadcast arrives.
        task.onError(cache.createDownloader(url, 0, -1), 3, "lost");
        sendAndIdle(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Losing the network gives exactly one status update, the transparent icon.
        assertEquals(1, view.shown.size());
        assertEquals(shadowOf(icon("video_transparent")).getCreatedFromResId(),
                shadowOf((Drawable) view.shown.get(0)).getCreatedFromResId());
        // setActive comes from requestActive and onNetworkChanged from the broadcast.
        assertEquals(List.of("setActive", "onNetworkChanged"), calls);
        assertEquals(TaskState.State_Failed, task.getState());

        // back on a mobile network: the task is revived, not restarted (no Wi-Fi)
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, true, NetworkInfo.State.CONNECTED));
        sendAndIdle(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(shadowOf(icon("video_network_2g")).getCreatedFromResId(),
                shadowOf((Drawable) view.shown.get(1)).getCreatedFromResId());
        // The failed task goes back to downloading on the new connection.
        assertEquals(TaskState.State_Downloading, task.getState());
    }

    @Test
    public void screenAndConnectivityReachEachPlayerOnceAfterInitsAgain() throws Exception {
        // Two more inits must not register the receivers again, so each broadcast gives only one
        // call.
        vm.init(app, new ExampleHost(Files.createTempDirectory("vm").toFile()), 0);
        vm.init(app, new ExampleHost(Files.createTempDirectory("vm").toFile()), 0);
        List<String> calls = new ArrayList<>();
        vm.requestActive(player(calls));
        sendAndIdle(new Intent(Intent.ACTION_SCREEN_OFF));
        sendAndIdle(new Intent(Intent.ACTION_SCREEN_ON));
        sendAndIdle(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // One setActive and then one call per broadcast, in the order sent.
        assertEquals(List.of("setActive", "onScreenOff", "onScreenOn", "onNetworkChanged"), calls);
    }

    @Test
    public void batteryLevelReachesListenersAndIsKept() {
        // The sticky broadcast is sent before the controller exists, so the controller must read
        // the kept level 40.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 40).putExtra("scale", 100));
        BroadcastReceiverManager brm = vm.getBroadcastReceiverManager();
        StatusView view = new StatusView(app);
        new SystemStatusController(view); // shows the kept level at once, then listens
        assertEquals(40, view.shown.get(0));

        sendAndIdle(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 35).putExtra("scale", 100));
        assertEquals(35, view.shown.get(view.shown.size() - 1));
        // The manager keeps the extras of the latest battery broadcast.
        assertEquals(35, brm.getBatteryExtras().getInt("level"));
    }

    @Test
    public void requestActiveMovesTheActiveFlag() {
        List<String> a = new ArrayList<>(), b = new ArrayList<>();
        PlayerHost pa = player(a), pb = player(b);
        vm.requestActive(pa);
        vm.requestActive(pb);
        // Making pb active calls stopActive on pa.
        assertEquals(List.of("setActive", "stopActive"), a);
        assertEquals(List.of("setActive"), b);

        vm.requestActive(pb);
        // Asking again for the player that is already active calls setActive again without
        // stopActive.
        assertEquals(List.of("setActive", "setActive"), b);

        // a destroyed player is forgotten: nothing is stopped on it later
        vm.destroyVideoPlayer(pb);
        // pb was destroyed, so making pa active calls nothing on pb.
        vm.requestActive(pa);
        assertEquals(List.of("setActive", "setActive"), b);
        assertEquals(List.of("setActive", "stopActive", "setActive"), a);
    }

    @Test
    public void audioFocusLossPausesTheActivePlayer() {
        List<String> a = new ArrayList<>(), b = new ArrayList<>();
        vm.requestActive(player(a));
        vm.requestActive(player(b));
        // requestAudioFocus registers the listener, which the test then takes from the shadow
        // AudioManager.
        vm.requestAudioFocus();
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;

        // A loss that allows ducking pauses nobody.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertFalse(b.contains("pauseIfPlaying"));
        // A full loss pauses only the active player, the last one requested.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(List.of("setActive", "pauseIfPlaying"), b);
        assertFalse(a.contains("pauseIfPlaying"));
    }

    @Test
    public void confirmOn2g3gHoldsUntilClearedOrOld() {
        vm.setCheck2g3gConfirmTime(System.currentTimeMillis());
        // A time just set is not expired.
        assertFalse(vm.is2g3gConfirmExpired());
        vm.clearCheck2g3gConfirmTime();
        // Clearing the time counts as expired.
        assertTrue(vm.is2g3gConfirmExpired());
        vm.setCheck2g3gConfirmTime(System.currentTimeMillis() - 24 * 3600 * 1000L);
        // A time 24 hours old is expired.
        assertTrue(vm.is2g3gConfirmExpired());
    }

    @Test
    public void engineInitSurvivesMissingLibrary() {
        // Neither call may throw when the native library is missing, the second one included.
        VideoEngineHelper.init();
        VideoEngineHelper.init();
    }
}
