/*
 * Robolectric tests of the two JavaScript objects that a short video's recommendation page
 * receives, looked up by their interface names "mttadrvideodownload" and "mttadrvideo".
 * openRecommendation plays a video and opens the recommendation through the controller's click
 * handler, then returns the dialog's WebView. The download test serves one complete APK and one
 * stalled APK from a loopback HttpServer. waitFor polls a task's status while it advances harness
 * time. The link test checks that intent URLs start an activity without their component and that
 * http URLs go to the host.
 */
package com.tencent.mtt.video.internal.player.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import com.tencent.mtt.video.internal.player.H5VideoPlayer;
import com.tencent.mtt.video.internal.player.PlayerHarness;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp")
public class VideoProductDownloadObjectTest {
    static final String VIDEO = "http://127.0.0.1/v.mp4";

    // The web view of a short video's recommendation, opened by its button (38).
    static WebView openRecommendation(PlayerHarness h) throws InterruptedException {
        H5VideoPlayer player = h.play(PlayerHarness.info(VIDEO, 102), 0, null);
        H5VideoMediaController controls = player.controlView;
        // onClick is given a new View carrying 38, the recommendation button's id.
        View button = new View(h.activity);
        button.setId(38);
        controls.onClick(button);
        H5VideoProductOperationController op = ReflectionHelpers.getField(controls, "productOpController");
        // Reuses the other test class's pageOf helper to reach the dialog's web view.
        return (WebView) H5VideoProductOperationControllerTest.pageOf(op.productDialog).getView();
    }

    /**
     * Each round sleeps 20 ms of real time and moves the harness clock 50 ms, for at most 5 s of
     * wall time. The last status read is returned, so on timeout the assertion shows the status
     * actually reached.
     */
    static int waitFor(PlayerHarness h, VideoProductDownloadObject js, long id, int status) throws InterruptedException {
        int now = js.queryDownloadTask(id);
        for (long end = System.currentTimeMillis() + 5000; now != status && System.currentTimeMillis() < end; now = js.queryDownloadTask(id)) {
            Thread.sleep(20);
            h.tick(50);
        }
        return now;
    }

    @Test
    public void theRecommendationPageDownloadsInstallsAndCancelsApps() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system choose a free loopback port, which is read back at 229.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/app.apk", x -> {
            byte[] body = new byte[4096];
            x.sendResponseHeaders(200, body.length);
            try (OutputStream o = x.getResponseBody()) {
                o.write(body);
            }
        });
        // Declares 8192 bytes but sends 1024, then blocks on release for up to 5 s, keeping that
        // download running until the test cancels it.
        server.createContext("/slow.apk", x -> {
            x.sendResponseHeaders(200, 8192);
            try (OutputStream o = x.getResponseBody()) {
                o.write(new byte[1024]);
                o.flush();
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        try {
            PlayerHarness h = new PlayerHarness(1, 5000);
            // Turns on video_product_jsapi in public_settings before the recommendation opens;
            // commit writes it synchronously.
            h.activity.getSharedPreferences("public_settings", Context.MODE_PRIVATE).edit().putBoolean("video_product_jsapi", true).commit();
            WebView page = openRecommendation(h);
            VideoProductDownloadObject js = (VideoProductDownloadObject) shadowOf(page).getJavascriptInterface("mttadrvideodownload");
            String base = "http://127.0.0.1:" + server.getAddress().getPort();

            // The first task gets a positive id, and the same URL added again is refused with -1.
            // After a tick, one toast shows the first task's name.
            long id = js.addDownloadTask("Some App", base + "/app.apk");
            assertTrue(id > 0);
            assertEquals(-1, js.addDownloadTask("Again", base + "/app.apk"));
            h.tick(50);
            assertEquals("[Some App]", h.host.toasts.toString());
            assertEquals(VideoProductDownloadObject.STATUS_SUCCESSFUL, waitFor(h, js, id, VideoProductDownloadObject.STATUS_SUCCESSFUL));
            // A finished download cannot be cancelled.
            assertFalse(js.cancelDownloadTask(id));

            // Installing starts an activity with the APK MIME type pointed at the downloaded file;
            // after a tick the page is detached, so the dialog has closed.
            js.installDownloadTask(id);
            Intent install = shadowOf(h.activity.getApplication()).getNextStartedActivity();
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertTrue(install.getData().getPath().endsWith("/app.apk"));
            h.tick(50);
            assertNull(page.getParent());

            long slow = js.addDownloadTask("Slow", base + "/slow.apk");
            // Cancelling a running task succeeds, and its status reads as removed right away.
            assertEquals(VideoProductDownloadObject.STATUS_RUNNING, waitFor(h, js, slow, VideoProductDownloadObject.STATUS_RUNNING));
            assertTrue(js.cancelDownloadTask(slow));
            assertEquals(VideoProductDownloadObject.STATUS_REMOVED, js.queryDownloadTask(slow));
        } finally {
            // Releases the stalled handler before stop(0), so its exchange does not wait out the
            // full 5 s.
            release.countDown();
            server.stop(0);
        }
    }

    @Test
    public void thePageOpensLinksThroughTheHostAndOtherAppsOnlyByIntent() throws Exception {
        PlayerHarness h = new PlayerHarness(1, 5000);
        WebView page = openRecommendation(h);
        VideoProductOperationObject js = (VideoProductOperationObject) shadowOf(page).getJavascriptInterface("mttadrvideo");

        js.openUrl("{\"url\":\"intent://app#Intent;scheme=market;component=com.other/.Grab;end\",\"openType\":\"0\"}");
        h.tick(50);
        Intent market = shadowOf(h.activity.getApplication()).getNextStartedActivity();
        assertEquals("market://app", market.getDataString());
        assertNull(market.getComponent());
        assertNotNull(page.getParent());

        // An http URL is passed to the host's opener; the dialog closes and playback is not
        // running afterwards.
        js.openUrl("{\"url\":\"http://127.0.0.1/app.html\",\"openType\":\"0\",\"from\":\"page\"}");
        h.tick(50);
        assertEquals("[http://127.0.0.1/app.html]", h.host.opened.toString());
        assertNull(page.getParent());
        assertFalse(h.player.isPlayingNow());
    }
}
