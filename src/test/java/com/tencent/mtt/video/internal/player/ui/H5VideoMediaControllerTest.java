/*
 * Drives H5VideoMediaController the way a user would: taps by view id through PlayerHarness, raw
 * MotionEvents sent from the window root for swipes, and broadcasts or system services for
 * battery, volume and brightness. Each test starts from playing() or its own harness, so every
 * asserted event list counts only what that test's gestures caused. Some tests init VideoManager
 * with another host after playback has begun. Those tests expect the player to reach the host
 * through VideoManager at the moment of each request.
 */
package com.tencent.mtt.video.internal.player.ui;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.Intent;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.tencent.mtt.video.browser.export.data.H5VideoEpisodeInfo;
import com.tencent.mtt.video.browser.export.player.ISnifferObserver;
import com.tencent.mtt.video.example.ExampleHolder;
import com.tencent.mtt.video.example.ExampleHost;
import com.tencent.mtt.video.export.H5VideoInfo;
import com.tencent.mtt.video.internal.engine.VideoManager;
import com.tencent.mtt.video.internal.player.H5VideoPlayer;
import com.tencent.mtt.video.internal.player.PlayerHarness;

/** The controls as the player makes them, on a playing video of 2:00. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp")
public class H5VideoMediaControllerTest {
    static final String URL = "http://127.0.0.1/a.mp4";
    /**
     * Set by playing() or directly by tests that need a custom harness; JUnit makes a new instance
     * per test, so nothing carries over.
     */
    PlayerHarness h;
    H5VideoPlayer player;
    H5VideoMediaController c;

    void playing(int proxyType, int mode, long features) throws Exception {
        h = new PlayerHarness(proxyType, 120000);
        player = h.play(PlayerHarness.info(URL, mode), features, null);
        c = player.controlView;
        // Events from starting playback are cleared so each test's lists begin with its own
        // actions.
        h.events.clear();
    }

    // A finger on target at (fx, fy) of its size, through the window.
    void touch(int action, View target, float fx, float fy) {
        // Coordinates are taken in window space and the event goes to the root view, so it reaches
        // target only by normal hit testing; for example fx 0.5 on a view 640 wide at x 0 gives x
        // 320.
        int[] loc = new int[2];
        target.getLocationInWindow(loc);
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, loc[0] + target.getWidth() * fx, loc[1] + target.getHeight() * fy, 0);
        target.getRootView().dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * Down, one midpoint move and a move to the end, with no ACTION_UP, so callers can read the
     * hint shown mid-gesture and lift the finger themselves.
     */
    void swipe(View target, float x0, float y0, float x1, float y1) {
        touch(MotionEvent.ACTION_DOWN, target, x0, y0);
        touch(MotionEvent.ACTION_MOVE, target, (x0 + x1) / 2, (y0 + y1) / 2);
        touch(MotionEvent.ACTION_MOVE, target, x1, y1);
    }

    /**
     * Depth-first search returning the first TextView whose text starts with prefix, or null if
     * none does.
     */
    static TextView findText(View v, String prefix) {
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix))
            return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = findText(((ViewGroup) v).getChildAt(i), prefix);
            if (t != null)
                return t;
        }
        return null;
    }

    @Test
    public void playButtonPausesAndResumesSeekBarSeeksAndTimeFollows() throws Exception {
        playing(2, 102, 0);
        // Each tap on id 34 is noted, goes out to the element as dispatchPause or dispatchPlay,
        // and is fed back into the player, so onPaused appears twice.
        h.tap(34);
        assertFalse(player.isPlayingNow());
        h.tap(34);
        assertTrue(player.isPlayingNow());
        assertEquals(List.of("onPaused", "dispatchPause", "onPaused", "dispatchPlay", "onPlayed"), h.events);

        h.events.clear();
        View seekBar = ReflectionHelpers.getField(ReflectionHelpers.getField(c.controlBar, "bottomBar"), "seekBar");
        // Dragging from a quarter to half of the bar and lifting seeks to half of 120000 ms, that
        // is 60000, while playback goes on.
        swipe(seekBar, 0.25f, 0.5f, 0.5f, 0.5f);
        touch(MotionEvent.ACTION_UP, seekBar, 0.5f, 0.5f);
        h.tick(1000);
        assertEquals(List.of("dispatchSeek 60000", "onSeekComplete 60000"), h.events);
        assertTrue(player.isPlayingNow());
        TextView time = ReflectionHelpers.getField(ReflectionHelpers.getField(c.controlBar, "bottomBar"), "timeText");
        // Only minutes and tens of seconds are fixed, since play advances during the second ticked
        // after the seek.
        assertTrue(time.getText().toString(), time.getText().toString().matches("01:0\\d / 02:00"));
    }

    @Test
    public void controlsHideAfterTheTimerComeBackOnATapAndLock() throws Exception {
        playing(2, 102, 0);
        // After showPanel the controls are still up at 4 s and gone by 5.5 s, so the hide timer
        // lies between; a tap brings them back without pausing.
        c.showPanel();
        h.tick(4000);
        assertTrue(c.controlBar.isControlsVisible());
        h.tick(1500);
        assertFalse(c.controlBar.isControlsVisible());
        touch(MotionEvent.ACTION_DOWN, c.controlBar, 0.5f, 0.5f);
        touch(MotionEvent.ACTION_UP, c.controlBar, 0.5f, 0.5f);
        h.tick(500);
        assertTrue(c.controlBar.isControlsVisible());
        assertTrue(player.isPlayingNow());

        View unlock = ReflectionHelpers.getField(c.controlBar, "unlockButton");
        // Tapping the unlock button locks the controls and fixes the activity's orientation.
        h.tap(unlock);
        assertTrue(c.controlBar.isLocked());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, h.activity.getRequestedOrientation());
    }

    @Test
    public void topBarShowsChargingWhileTheBatteryFillsUp() throws Exception {
        playing(2, 102, 0);
        Object status = ReflectionHelpers.getField(ReflectionHelpers.getField(c.controlBar, "topBar"), "statusView");
        // Two sticky broadcasts at rising levels with a charging status; the status view's private
        // charging flag must be set after each.
        for (int level : new int[] {50, 60}) {
            Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", 100)
                    .putExtra("status", BatteryManager.BATTERY_STATUS_CHARGING);
            h.activity.sendStickyBroadcast(battery);
            h.tick(100);
            assertTrue(ReflectionHelpers.<Boolean>getField(status, "charging"));
        }
    }

    // Also the player's screen modes: the buttons switch as switchScreen does.
    @Test
    public void screenButtonsMoveTheVideoBetweenPageFullScreenAndFloatingWindow() throws Exception {
        // Starts in mode 101, where the harness's onAttachVideoView puts the video view into the
        // page layout.
        playing(1, 101, 256);
        View video = player.getVideoView();
        assertSame(h.page, video.getParent());
        // Tap 45 moves to mode 102, a frame on the decor view; the new surface makes the player
        // prepare anew, hence the idleUntil.
        h.tap(45);
        assertEquals(102, player.getScreenMode());
        ViewGroup frame = (ViewGroup) video.getParent();
        assertSame(h.activity.getWindow().getDecorView(), frame.getParent());
        assertTrue(h.idleUntil(player::isPlayingNow));

        // Tap 32 returns to mode 101: the view goes back into the page and the frame leaves the
        // decor view.
        h.tap(32);
        assertEquals(101, player.getScreenMode());
        assertSame(h.page, video.getParent());
        assertNull(frame.getParent());

        // Tap 47 opens mode 103 in a frame added through WindowManager, half the page's width.
        h.tap(47);
        assertEquals(103, player.getScreenMode());
        frame = (ViewGroup) video.getParent();
        assertTrue(frame.isAttachedToWindow());
        assertTrue(frame.getLayoutParams() instanceof WindowManager.LayoutParams);
        assertEquals(h.page.getWidth() / 2, frame.getWidth());

        // Tap 49 brings the floating frame back to mode 102 and removes it from the window.
        h.tap(49);
        assertEquals(102, player.getScreenMode());
        assertSame(h.activity.getWindow().getDecorView(), ((View) video.getParent()).getParent());
        assertFalse(frame.isAttachedToWindow());
        // paused, it shows its play button anew once the new surface comes
        h.tap(34);
        assertTrue(player.isPlayingNow());
        // Tap 33 goes from mode 102 straight to mode 103.
        h.tap(33);
        assertEquals(103, player.getScreenMode());
        assertTrue(h.idleUntil(player::isPlayingNow));
        // Time updates depend on timing, so they are dropped before the exact comparison.
        h.events.removeIf("onTimeUpdated"::equals);
        // each move gives the view a new surface, on which the player prepares anew
        assertEquals(List.of("setScreenMode 102", "onPrepared 120000", "onPlayed", "onPaused", "dispatchPause", "onPaused",
                "setScreenMode 101", "onPrepared 120000", "onPaused", "setScreenMode 103", "onPrepared 120000", "onPaused",
                "setScreenMode 102", "onPrepared 120000", "onPaused", "dispatchPlay", "onPlayed", "setScreenMode 103",
                "onPrepared 120000", "onPlayed"), h.events);
    }

    // Back in the page the view is attached anew: play goes on once its new surface comes.
    @Test
    public void playAfterBackFromFullScreenGoesOnInThePage() throws Exception {
        playing(1, 101, 0);
        h.tap(45);
        h.tap(32);
        assertFalse(player.isPlayingNow());
        h.tap(34);
        // The position must grow within a second after play, so playback really runs on the page's
        // new surface and not only in state.
        int at = player.getCurrentPosition();
        h.tick(1000);
        assertTrue(player.isPlayingNow());
        assertTrue(player.getCurrentPosition() > at);
    }

    @Test
    public void swipesSeekSetVolumeAndBrightnessWithTheirHints() throws Exception {
        playing(2, 102, 0);
        View bar = c.controlBar;
        // A horizontal swipe over 30% of the bar shows '>> mm:ss / 02:00' while the finger is
        // down; on lift, the dispatched target's seconds must equal characters 6 to 8 of the hint.
        swipe(bar, 0.3f, 0.5f, 0.6f, 0.5f);
        TextView tip = findText(bar, ">> ");
        String shown = tip.getText().toString();
        assertTrue(shown, shown.matches(">> 00:\\d\\d / 02:00"));
        touch(MotionEvent.ACTION_UP, bar, 0.6f, 0.5f);
        int target = Integer.parseInt(h.events.get(0).substring("dispatchSeek ".length()));
        assertEquals(shown.substring(6, 8), String.format("%02d", target / 1000));

        AudioManager audio = (AudioManager) h.activity.getSystemService(Context.AUDIO_SERVICE);
        // Volume starts at 5; an upward swipe over a fifth of the height on the right must end at
        // 8, and the hint shows it as a percent of the stream maximum, truncated by integer
        // division.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        swipe(bar, 0.8f, 0.8f, 0.8f, 0.6f);
        touch(MotionEvent.ACTION_UP, bar, 0.8f, 0.6f);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        assertEquals(8, volume);
        assertNotNull(findText(bar, "Volume " + 100 * volume / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) + "%"));

        // The same upward swipe on the left side sets the window brightness to 0.7 and shows a 70%
        // hint.
        swipe(bar, 0.2f, 0.8f, 0.2f, 0.6f);
        touch(MotionEvent.ACTION_UP, bar, 0.2f, 0.6f);
        assertEquals(0.7f, h.activity.getWindow().getAttributes().screenBrightness, 0.01f);
        assertNotNull(findText(bar, "Brightness 70%"));
    }

    @Test
    public void clarityListsWhatThePlayerReportsAndSwitches() throws Exception {
        List<Integer> sniffed = new ArrayList<>();
        playing(2, 102, 0);
        // The host's sniffer finds the page's video at the asked clarity.
        VideoManager.getInstance().init(RuntimeEnvironment.getApplication(), new ExampleHost(new File(h.activity.getCacheDir(), "video")) {
            public void sniffHtml5Video(String url, int hdClarity, ISnifferObserver observer) {
                sniffed.add(hdClarity);
                observer.onSniffCompleted(List.of(URL + "?hd=" + hdClarity), 0, 3, url, UA);
            }
        }, 0);
        player.cacheSniffResult(3, PlayerHarness.PAGE);
        // 30 s of play first, so the switch can be checked to keep the position.
        h.tick(30000);
        // Taps 35 then 40 open a clarity list in the root view with three choices, ids 1000 to
        // 1002, the first selected.
        h.tap(35);
        View root = c.controlBar.getRootView();
        h.tap(40);
        assertNull(root.findViewById(1003));
        assertEquals(List.of("Standard", "High", "Super"), List.of(((TextView) root.findViewById(1000)).getText().toString(),
                ((TextView) root.findViewById(1001)).getText().toString(), ((TextView) root.findViewById(1002)).getText().toString()));
        assertTrue(root.findViewById(1000).isSelected());
        assertFalse(root.findViewById(1001).isSelected());

        // Picking 1001 closes the list, sniffs once at clarity 1 and plays the tagged url from at
        // least the old 30 s.
        h.tap(1001);
        assertNull(root.findViewById(1001));
        h.tick(100);
        assertTrue(h.idleUntil(player::isPlayingNow));
        assertEquals(List.of(1), sniffed);
        assertEquals(URL + "?hd=1", player.getVideoUrl());
        assertEquals(1, c.getCurrentHDClarity());
        assertTrue(player.getCurrentPosition() >= 30000);
    }

    @Test
    public void anotherClarityOfAPageIsHandedToTheHostFromWhereItWasChosen() throws Exception {
        // With proxy type 1 the same pick goes to the host's reqSwitchProxy, with one video and a
        // position between 30000 and 39999 ms.
        playing(1, 102, 0);
        player.cacheSniffResult(3, PlayerHarness.PAGE);
        h.tick(30000);
        h.tap(35);
        h.tap(40);
        h.tap(1001);
        assertEquals(1, h.host.handedOver.size());
        assertTrue(h.host.handedOver.get(0), h.host.handedOver.get(0).matches("clarity 1 from 3\\d{4}"));
    }

    @Test
    public void anEpisodePickedInTheHostsPanelIsHandedToTheHost() throws Exception {
        h = new PlayerHarness(1, 120000);
        List<H5VideoEpisodeInfo> episodes = new ArrayList<>();
        for (int i = 1; i <= 2; i++) {
            H5VideoEpisodeInfo e = new H5VideoEpisodeInfo();
            e.mWebUrl = e.mVideoUrl = "http://127.0.0.1/ep" + i + ".mp4";
            e.mSubId = i;
            episodes.add(e);
        }
        // h.miscResult answers the episode list request; taps 35, 41 and 2001 pick the second
        // episode, which must be handed to the host's switchMttProxy.
        h.miscResult = episodes;
        H5VideoInfo info = PlayerHarness.info(episodes.get(0).mVideoUrl, 102);
        info.mWebUrl = info.mVideoUrl;
        player = h.play(info, 8, new ExampleHolder(null, false, episodes));
        h.tap(35);
        h.tap(41);
        h.tap(2001);
        assertEquals(List.of("episode http://127.0.0.1/ep2.mp4"), h.host.handedOver);
    }

    @Test
    public void aLocalVideosMenuOffersItsFolderAndTheFilePickedPlays() throws Exception {
        h = new PlayerHarness(2, 120000);
        // Two one-byte files in a temp folder; their contents don't matter since the shadow
        // answers any source, and the same menu taps must play b.mp4.
        File dir = Files.createTempDirectory("local").toFile(), a = new File(dir, "a.mp4"), b = new File(dir, "b.mp4");
        Files.write(a.toPath(), new byte[1]);
        Files.write(b.toPath(), new byte[1]);
        player = h.play(PlayerHarness.info(a.getPath(), 102), 512, new ExampleHolder(null, false, null));
        h.tap(35);
        h.tap(41);
        h.tap(2001);
        assertTrue(h.idleUntil(() -> b.getPath().equals(player.getVideoUrl()) && player.isPlayingNow()));
    }

    // The host's controllers give no error controller: the retry on "no video address" only leaves full screen.
    @Test
    public void retryOnAPageWhoseSniffFindsNoVideoLeavesFullScreen() throws Exception {
        h = new PlayerHarness(2, 120000);
        // This host answers every sniff 300 ms later with no urls, so a play with a null url ends
        // in the error view.
        VideoManager.getInstance().init(RuntimeEnvironment.getApplication(), new PlayerHarness.Host(h.activity.getCacheDir()) {
            public void sniffHtml5Video(String url, int hdClarity, ISnifferObserver observer) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> observer.onSniffCompleted(List.of(), -1, 0, url, UA), 300);
            }
        }, 0);
        player = h.create(0);
        player.setQbAbilityHolder(new ExampleHolder(null, false, null));
        player.play(h.info = PlayerHarness.info(null, 102));
        // Ticking 500 ms passes the delayed empty answer, so the retry view with id 14 is shown
        // before the tap.
        h.tick(500);
        h.tap(14);
        assertEquals(101, player.getScreenMode());
    }
}
