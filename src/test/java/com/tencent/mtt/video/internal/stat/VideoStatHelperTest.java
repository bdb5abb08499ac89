/*
 * Checks that video playback statistics reach two places: the "videostat" server's list of source
 * reports, and the play records kept by TESStatManager. The first test drives a PlayerHarness
 * through a start, a player error and a switch to another video, and checks report fields at each
 * step. The second test drives VideoStatHelper directly. It shows that a report is held back until
 * the helper is ready, and that a home-page address is replaced by the video address. Report and
 * record counts are read before acting and compared relative to those values, so entries already
 * in the shared lists don't affect the checks.
 */
package com.tencent.mtt.video.internal.stat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import MTT.VideoSrcInfo;
import MTT.VideoSrcReportReq;
import MTT.VideoStatPlayInfo;
import MTT.VideoStatQualityNew;

import com.tencent.common.stat.TESStatManager;
import com.tencent.common.wup.WUPTaskProxy;
import com.tencent.common.wup.server.VideoStatServer;
import com.tencent.mtt.video.export.H5VideoInfo;
import com.tencent.mtt.video.internal.player.H5VideoPlayer;
import com.tencent.mtt.video.internal.player.PlayerHarness;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp")
public class VideoStatHelperTest {
    static final String PAGE = "http://127.0.0.1/page.html", VIDEO = "http://127.0.0.1/v.mp4";
    /**
     * Each report request the helper sends is appended to this server's list, which the tests read
     * back.
     */
    final VideoStatServer server = (VideoStatServer) WUPTaskProxy.getServer("videostat");

    /**
     * Returns the source info of the newest request; it throws if nothing has been sent yet, so
     * call it only after a report is expected.
     */
    VideoSrcInfo lastReport() {
        List<VideoSrcReportReq> reports = server.getReports();
        return reports.get(reports.size() - 1).stVideoSrcInfo;
    }

    @Test
    public void playedVideoIsReportedAndItsRecordSaved() throws Exception {
        // The 5000 given here comes back as the start report's total time.
        PlayerHarness h = new PlayerHarness(1, 5000);
        // Baselines: later checks expect exactly one more report or record than these counts.
        int sent = server.getReports().size();
        int saved = TESStatManager.getInstance().getPlayRecords().size();
        H5VideoPlayer player = h.play(PlayerHarness.info(VIDEO, 102), 16, null);

        assertEquals(sent + 1, server.getReports().size());
        // The request carries the host of the page and video as its IP.
        assertEquals("127.0.0.1", server.getReports().get(sent).sIp);
        VideoSrcInfo start = lastReport();
        assertEquals("videostart", start.sJavaLog);
        assertEquals(VIDEO, start.sSrcUrl);
        assertEquals(PAGE, start.sWebUrl);
        assertEquals(320, start.iResolutionX);
        assertEquals(240, start.iResolutionY);
        assertEquals(3, start.iPlayerType);
        assertEquals(5000, start.lTotalTime);
        // Connect time is measured during start, so any positive value passes.
        assertTrue(start.lConnectTime > 0);
        assertEquals(0, start.iPlayerErrorCode);

        // Fires the error listener on the newest media player; the first argument, 100, reappears
        // as iPlayerErrorCode in the next report.
        h.media.get(h.media.size() - 1).invokeErrorListener(100, -1004);
        // Advancing the harness by 500 ms lets the error report be sent.
        h.tick(500);
        VideoSrcInfo error = lastReport();
        assertEquals(sent + 2, server.getReports().size());
        assertEquals("error", error.sJavaLog);
        assertEquals(100, error.iPlayerErrorCode);
        // The error report reuses the connect time measured at start rather than a new one.
        assertEquals(start.lConnectTime, error.lConnectTime);

        // the page's next video: the first one's play record goes to the statistics service
        H5VideoInfo next = H5VideoInfo.copy(player.getVideoInfo());
        // Only the URL changes; the page stays the same, so the saved record keeps PAGE as its web
        // URL.
        next.mVideoUrl = "http://127.0.0.1/w.mp4";
        player.play(next);
        h.tick(500);
        List<VideoStatPlayInfo> records = TESStatManager.getInstance().getPlayRecords();
        assertEquals(saved + 1, records.size());
        VideoStatPlayInfo record = records.get(saved);
        VideoStatQualityNew q = record.stVideoStatQuality;
        assertEquals(PAGE, record.sWebUrl);
        assertEquals(VIDEO, q.sPlayUrl);
        assertEquals(320, q.iResolutionX);
        // The saved record carries the start's connect time and the error code 100 from the failed
        // play.
        assertEquals(start.lConnectTime, q.lConnectTime);
        assertEquals(100, q.iPlayerErrorCode);
        assertTrue(q.lPlayTime > 0);
    }

    @Test
    public void reportWaitsForTheStartAndHomePagesGiveTheSource() {
        // The helper is built on its own, with its fields set by hand, so report() and save() can
        // be tested without a player.
        VideoStatHelper stat = new VideoStatHelper(RuntimeEnvironment.getApplication());
        stat.sourceUrl = VIDEO;
        // A home page gives no real source page, so the video address is expected in its place.
        stat.sourcePageUrl = "qb://home";
        int sent = server.getReports().size();
        // While ready is false, report() refuses and returns false.
        assertFalse(stat.report("videostart", 0));
        // Running the main looper's pending tasks shows that nothing was queued for sending
        // either.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(sent, server.getReports().size());

        stat.ready = true;
        // Once ready, any log name is accepted.
        assertTrue(stat.report("x", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VIDEO, lastReport().sWebUrl);
        // save() also writes the play record with VIDEO as its web URL, and it clears ready, so
        // further reports wait for a new start.
        stat.save();
        List<VideoStatPlayInfo> records = TESStatManager.getInstance().getPlayRecords();
        assertEquals(VIDEO, records.get(records.size() - 1).sWebUrl);
        assertFalse(stat.ready);
    }
}
