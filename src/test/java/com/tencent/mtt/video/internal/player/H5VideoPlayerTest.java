package com.tencent.mtt.video.internal.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.mtt.video.browser.export.data.H5VideoEpisodeInfo;
import com.tencent.mtt.video.browser.export.player.IPlayConfirmController;
import com.tencent.mtt.video.export.H5VideoInfo;
import com.tencent.mtt.video.internal.player.ui.controls.PlayButtonOverlay;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp")
public class H5VideoPlayerTest {
    static final String URL = "http://127.0.0.1/a.mp4";

    static boolean showsPlayOverlay(H5VideoPlayer player) {
        ViewGroup bar = player.controlView.controlBar;
        for (int i = 0; i < bar.getChildCount(); i++)
            if (bar.getChildAt(i) instanceof PlayButtonOverlay)
                return true;
        return false;
    }

    @Test
    public void playPreparesStartsReportsInFullScreenAndCompletes() throws Exception {
        PlayerRig rig = new PlayerRig(1, 20000);
        H5VideoPlayer player = rig.create(0);
        rig.playUntilPlaying(PlayerRig.info(URL, 102));
        assertEquals(List.of("setScreenMode 102", "onPrepared 20000", "onPlayed"), rig.events);
        View frame = (View) player.getVideoView().getParent();
        assertSame(rig.activity.getWindow().getDecorView(), frame.getParent());
        // The page's own element hears the time from a timer thread.
        assertTrue(rig.idleUntil(() -> rig.events.contains("onTimeUpdated")));

        rig.idle(20000);
        assertTrue(rig.events.contains("onCompletion"));
        assertEquals(6, player.playerState);
        assertFalse(player.isPlayingNow());
    }

    @Test
    public void hostPausesSeeksAndResumes() throws Exception {
        PlayerRig rig = new PlayerRig(2, 120000);
        H5VideoPlayer player = rig.create(0);
        rig.playUntilPlaying(PlayerRig.info(URL, 102));
        player.pause(true);
        rig.idle(100);
        assertFalse(player.isPlayingNow());
        assertEquals(4, player.playerState);
        assertTrue(showsPlayOverlay(player));

        player.seek(60000);
        rig.idle(100);
        assertEquals(60000, player.getCurrentPosition());
        player.play(rig.info);
        rig.idle(100);
        assertTrue(player.isPlayingNow());
        assertFalse(showsPlayOverlay(player));
        assertEquals(List.of("setScreenMode 102", "onPrepared 120000", "onPlayed", "onPaused", "onSeekComplete 60000", "onPlayed"), rig.events);
    }

    @Test
    public void completionPlaysTheNextEpisode() throws Exception {
        PlayerRig rig = new PlayerRig(2, 100000);
        List<H5VideoEpisodeInfo> list = new ArrayList<>();
        for (int i = 1; i <= 2; i++) {
            H5VideoEpisodeInfo e = new H5VideoEpisodeInfo();
            e.mWebUrl = "http://127.0.0.1/ep" + i + ".html";
            e.mVideoUrl = "http://127.0.0.1/ep" + i + ".mp4";
            e.mSubId = i;
            list.add(e);
        }
        rig.miscResult = list;
        H5VideoPlayer player = rig.create(8);
        H5VideoInfo info = PlayerRig.info(list.get(0).mVideoUrl, 102);
        info.mWebUrl = list.get(0).mWebUrl;
        rig.playUntilPlaying(info);
        assertTrue(rig.events.contains("getEpisodeList " + info.mWebUrl));

        rig.idle(100000);
        rig.giveSurface();
        assertTrue(rig.idleUntil(player::isPlayingNow));
        assertEquals(list.get(1).mVideoUrl, player.getVideoUrl());
        assertFalse(rig.events.contains("onCompletion"));
    }

    @Test
    public void sourceThatFailsEndsInErrorViewAndRetryPlays() throws Exception {
        PlayerRig rig = new PlayerRig(2, 120000);
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL), new IOException());
        H5VideoPlayer player = rig.create(0);
        rig.play(PlayerRig.info(URL, 102));
        rig.giveSurface();
        rig.idle(100);
        assertEquals(8, player.playerState);
        assertTrue(rig.events.contains("onError"));
        TextView retry = player.controlView.controlBar.findViewById(14);
        assertTrue(retry.isShown());
        assertEquals("Retry", retry.getText().toString());

        ShadowMediaPlayer.resetStaticState();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> PlayerRig.media(120000));
        retry.performClick();
        assertTrue(rig.events.contains("dispatchPlay"));
        rig.giveSurface();
        assertTrue(rig.idleUntil(player::isPlayingNow));
        assertNull(player.controlView.controlBar.findViewById(14));
    }

    static void network(int type, int subtype) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void wifiLostForMobileWhilePlayingPausesAndAsksTheHost() throws Exception {
        PlayerRig rig = new PlayerRig(2, 120000);
        network(ConnectivityManager.TYPE_WIFI, 0);
        H5VideoPlayer player = rig.create(1024);
        List<String> dialogs = new ArrayList<>();
        IPlayConfirmController confirm = new IPlayConfirmController() {
            public void showConfirmDlg(int type, String size, Activity activity) { dialogs.add(type + " '" + size + "' " + (activity == rig.activity)); }
            public boolean isShowing(int type) { return false; }
            public boolean isAlertDialogShowing() { return false; }
            public void dismiss() {}
        };
        player.setQbAbilityHolder(PlayerRig.holder("getPlayerConfirmController", confirm));
        rig.playUntilPlaying(PlayerRig.info(URL, 102));
        assertEquals(List.of(), dialogs);

        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        rig.idle(100);
        assertFalse(player.isPlayingNow());
        assertEquals(4, player.playerState);
        assertTrue(rig.events.contains("dispatchPause"));
        assertEquals(List.of("2 '' true"), dialogs);
    }
}
