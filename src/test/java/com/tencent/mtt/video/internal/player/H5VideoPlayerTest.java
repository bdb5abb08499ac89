/*
 * Drives H5VideoPlayer end to end through PlayerHarness. The harness's dynamic proxy acts as the
 * page's video element and notes each callback in h.events, while ShadowMediaPlayer plays media of
 * a set length. Each test builds a fresh harness and plays a clicked video until isPlayingNow
 * holds. It then advances the main looper with tick or idleUntil and checks the event order,
 * playerState, the control bar's children and what the host was asked. Exact list comparisons mean
 * any added or reordered callback to the element breaks a test.
 */
package com.tencent.mtt.video.internal.player;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.mtt.video.browser.export.data.H5VideoEpisodeInfo;
import com.tencent.mtt.video.example.ExampleDevice;
import com.tencent.mtt.video.export.H5VideoInfo;
import com.tencent.mtt.video.internal.player.ui.controls.PlayButtonOverlay;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp")
public class H5VideoPlayerTest {
    /**
     * Never fetched: the harness's ShadowMediaPlayer info provider answers every data source with
     * media of the length each test gives.
     */
    static final String URL = "http://127.0.0.1/a.mp4";

    /**
     * Only the bar's direct children are checked, so an overlay nested deeper inside the control
     * bar would not count.
     */
    static boolean showsPlayOverlay(H5VideoPlayer player) {
        ViewGroup bar = player.controlView.controlBar;
        for (int i = 0; i < bar.getChildCount(); i++)
            if (bar.getChildAt(i) instanceof PlayButtonOverlay)
                return true;
        return false;
    }

    @Test
    public void playPreparesStartsReportsInFullScreenAndCompletes() throws Exception {
        PlayerHarness h = new PlayerHarness(1, 20000);
        H5VideoPlayer player = h.play(PlayerHarness.info(URL, 102), 0, null);
        // Only the first three events are compared, in this order: mode set, prepare with the
        // 20000 ms duration, then played; time updates come later and vary in number.
        assertEquals(List.of("setScreenMode 102", "onPrepared 20000", "onPlayed"), h.events.subList(0, 3));
        // In mode 102 the video view's parent frame must hang directly off the activity's decor
        // view, not the page layout.
        View frame = (View) player.getVideoView().getParent();
        assertSame(h.activity.getWindow().getDecorView(), frame.getParent());
        // The page's own element hears the time from a timer thread.
        assertTrue(h.idleUntil(() -> h.events.contains("onTimeUpdated")));

        // Ticking the full 20000 ms makes the shadow reach its end; completion must raise no toast
        // and leave the player stopped in state 6.
        h.tick(20000);
        assertTrue(h.events.contains("onCompletion"));
        assertEquals(List.of(), h.host.toasts);
        assertEquals(6, player.playerState);
        assertFalse(player.isPlayingNow());
    }

    @Test
    public void hostPausesSeeksAndResumes() throws Exception {
        PlayerHarness h = new PlayerHarness(2, 120000);
        H5VideoPlayer player = h.play(PlayerHarness.info(URL, 102), 0, null);
        // pause(true) must leave state 4 and add the play overlay to the bar; the seek then
        // happens while paused, so the position stays exactly at 60000.
        player.pause(true);
        h.tick(100);
        assertFalse(player.isPlayingNow());
        assertEquals(4, player.playerState);
        assertTrue(showsPlayOverlay(player));

        player.seek(60000);
        h.tick(100);
        assertEquals(60000, player.getCurrentPosition());
        player.play(h.info);
        h.tick(100);
        assertTrue(player.isPlayingNow());
        assertFalse(showsPlayOverlay(player));
        // The whole list is compared: the seek must add exactly one onSeekComplete carrying its
        // target and the resume a second onPlayed.
        assertEquals(List.of("setScreenMode 102", "onPrepared 120000", "onPlayed", "onPaused", "onSeekComplete 60000", "onPlayed"), h.events);
    }

    @Test
    public void completionPlaysTheNextEpisode() throws Exception {
        PlayerHarness h = new PlayerHarness(2, 100000);
        List<H5VideoEpisodeInfo> list = new ArrayList<>();
        for (int i = 1; i <= 2; i++) {
            H5VideoEpisodeInfo e = new H5VideoEpisodeInfo();
            e.mWebUrl = "http://127.0.0.1/ep" + i + ".html";
            e.mVideoUrl = "http://127.0.0.1/ep" + i + ".mp4";
            e.mSubId = i;
            list.add(e);
        }
        // The element's misc callback answers with these two episodes instead of ExampleDownloads,
        // and with features 8 the player must ask for them by the page url.
        h.miscResult = list;
        H5VideoInfo info = PlayerHarness.info(list.get(0).mVideoUrl, 102);
        info.mWebUrl = list.get(0).mWebUrl;
        H5VideoPlayer player = h.play(info, 8, null);
        assertTrue(h.events.contains("getEpisodeList " + info.mWebUrl));

        // Reaching the end of episode one must start episode two instead of telling the element
        // onCompletion; the switch is asynchronous, hence idleUntil.
        h.tick(100000);
        assertTrue(h.idleUntil(player::isPlayingNow));
        assertEquals(list.get(1).mVideoUrl, player.getVideoUrl());
        assertFalse(h.events.contains("onCompletion"));
    }

    @Test
    public void sourceThatFailsEndsInErrorViewAndRetryPlays() throws Exception {
        PlayerHarness h = new PlayerHarness(2, 120000);
        // Preparing URL throws IOException, so the player must settle in state 8, report onError
        // and show a retry text with id 14.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL), new IOException());
        H5VideoPlayer player = h.create(0);
        player.play(h.info = PlayerHarness.info(URL, 102));
        assertTrue(h.idleUntil(() -> player.playerState == 8));
        assertTrue(h.events.contains("onError"));
        TextView retry = player.controlView.controlBar.findViewById(14);
        assertTrue(retry.isShown());
        assertEquals("Retry", retry.getText().toString());

        // Resetting the shadow's static state drops the exception and also the info provider, so
        // the provider is set again before the retry.
        ShadowMediaPlayer.resetStaticState();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> PlayerHarness.media(120000));
        // The retry goes out as dispatchPlay, which the harness answers with player.play(info);
        // once playing, the retry view is removed from the bar.
        h.tap(retry);
        assertTrue(h.events.contains("dispatchPlay"));
        assertTrue(h.idleUntil(player::isPlayingNow));
        assertNull(player.controlView.controlBar.findViewById(14));
    }

    @Test
    public void wifiLostForMobileWhilePlayingPausesAndAsksTheHost() throws Exception {
        PlayerHarness h = new PlayerHarness(2, 120000);
        // Starting on wifi, the first dialog noted is type 1 with size '1.63' on this activity;
        // the confirm controller then posts a cancel.
        ExampleDevice.setNetwork("wifi");
        List<String> dialogs = new ArrayList<>();
        // no engine plugin: its download is declined, so the system player plays
        H5VideoPlayer player = h.play(PlayerHarness.info(URL, 102), 1024, PlayerHarness.holder("getPlayerConfirmController", h.confirm(dialogs, false)));
        assertEquals(List.of("1 '1.63' true"), dialogs);

        // Moving to 3g while playing must pause through dispatchPause, leave state 4 and ask a
        // second dialog of type 2 with an empty size.
        ExampleDevice.setNetwork("3g");
        h.tick(100);
        assertFalse(player.isPlayingNow());
        assertEquals(4, player.playerState);
        assertTrue(h.events.contains("dispatchPause"));
        assertEquals(List.of("1 '1.63' true", "2 '' true"), dialogs);
    }
}
