/*
 * Robolectric tests of the product-offer flow in the H5 video player. Each test plays a video
 * through PlayerHarness and reaches the offer controller and a dialog's page through reflection.
 * Navigations are driven by calling the page WebView's client directly. A long video preloads an
 * offer page, and its pause and end-of-play dialogs show only after their own page sends the ready
 * signal. A short video offers only the recommendation, which shows at once. Without a network no
 * offer page is created and no dialog appears.
 */
package com.tencent.mtt.video.internal.player.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.graphics.RectF;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import com.tencent.mtt.video.browser.export.player.IVideoWebViewProxy;
import com.tencent.mtt.video.internal.player.H5VideoPlayer;
import com.tencent.mtt.video.internal.player.PlayerHarness;
import com.tencent.mtt.video.internal.player.ui.floatelement.ProductOpDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp")
public class H5VideoProductOperationControllerTest {
    /**
     * Loopback URLs; the preload parameters are expected to carry PAGE as their webUrl.
     */
    static final String PAGE = "http://127.0.0.1/page.html", VIDEO = "http://127.0.0.1/v.mp4";

    static H5VideoMediaController controls(H5VideoPlayer player) {
        return player.controlView;
    }

    static H5VideoProductOperationController offers(H5VideoPlayer player) {
        // Reads the private productOpController field by name, so renaming that field breaks every
        // test here.
        return ReflectionHelpers.getField(controls(player), "productOpController");
    }

    static IVideoWebViewProxy pageOf(ProductOpDialog dialog) {
        return ReflectionHelpers.getField(dialog, "webView");
    }

    // The offer page's parameters (the JSON after "param=").
    static JSONObject param(String url) throws Exception {
        // Takes everything after the first "param=" (6 characters) and URL-decodes it before
        // parsing, so "…preco?param=%7B%7D" yields the empty object {}.
        return new JSONObject(Uri.decode(url.substring(url.indexOf("param=") + 6)));
    }

    // The page navigates to url; true if the player took it.
    static boolean navigate(IVideoWebViewProxy page, String url) {
        WebView view = (WebView) page.getView();
        // Calls the client the page installed; true means the client consumed the navigation
        // instead of letting the WebView load it.
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    @Test
    public void pauseAndStopOffersOfALongVideoShowWhenTheirPageIsReady() throws Exception {
        // The 120000 here, against 5000 in the short-video test, is what makes this video count as
        // long.
        PlayerHarness h = new PlayerHarness(1, 120000);
        H5VideoPlayer player = h.play(PlayerHarness.info(VIDEO, 102), 0, null);
        H5VideoProductOperationController op = offers(player);
        IVideoWebViewProxy preload = op.webViewProxy;
        assertTrue(preload.getUrl(), preload.getUrl().startsWith("http://127.0.0.1/preco?param="));
        assertEquals("PRELOAD", param(preload.getUrl()).getString("showType"));
        assertEquals(PAGE, param(preload.getUrl()).getString("webUrl"));
        assertTrue(navigate(preload, "mttvideo://video/precoReady"));
        // After 600 ms of harness time the preload counts as started, its proxy is dropped and its
        // WebView is destroyed.
        h.tick(600);
        assertTrue(op.preloadStarted);
        assertNull(op.webViewProxy);
        assertTrue(shadowOf((WebView) preload.getView()).wasDestroyCalled());

        // Pausing creates a PLAYER_PAUSE dialog whose page loads with showType SHOW; the dialog
        // stays hidden until that page is ready.
        controls(player).onPlayButtonClick();
        ProductOpDialog dialog = op.productDialog;
        assertEquals("PLAYER_PAUSE", dialog.getShowType());
        assertFalse(dialog.isDialogShowing());
        IVideoWebViewProxy page = pageOf(dialog);
        assertEquals("SHOW", param(page.getUrl()).getString("showType"));
        // An ordinary http navigation is not consumed and does not reveal the dialog; only the
        // ready signal does (80).
        assertFalse(navigate(page, "http://127.0.0.1/next.html"));
        assertFalse(dialog.isDialogShowing());
        assertTrue(navigate(page, "mttvideo://video/precoReady"));
        assertTrue(dialog.isDialogShowing());
        ((View) page.getView().getParent()).findViewById(12).performClick();
        assertNull(op.productDialog);
        assertNull(page.getView().getParent());
        // Once the dialog is closed, its client consumes every navigation, so the detached page
        // loads nothing further.
        assertTrue(navigate(page, "http://127.0.0.1/next.html")); // a closed dialog's page goes nowhere

        // Resumes playback; the 121000 ms tick then runs past the 120000 length, which brings the
        // PLAYER_STOP offer.
        controls(player).onPlayButtonClick();
        h.tick(121000); // played to the end: the stop offer

        assertEquals("PLAYER_STOP", op.productDialog.getShowType());
        assertTrue(navigate(pageOf(op.productDialog), "mttvideo://video/precoReady"));
        assertTrue(op.productDialog.isDialogShowing());
    }

    @Test
    public void aShortVideoOffersOnlyTheRecommendationWhichShowsAtOnce() throws Exception {
        PlayerHarness h = new PlayerHarness(1, 5000);
        H5VideoPlayer player = h.play(PlayerHarness.info(VIDEO, 102), 0, null);
        H5VideoProductOperationController op = offers(player);
        // A short video still gets a preload page, but pausing it later opens no dialog (103).
        assertTrue(navigate(op.webViewProxy, "mttvideo://video/precoReady"));
        h.tick(600);
        controls(player).onPlayButtonClick();
        assertNull(op.productDialog);

        // The second click resumes; the 100 ms tick lets playback start before the taps.
        controls(player).onPlayButtonClick();
        h.tick(100);
        assertTrue(player.isPlayingNow());
        // Tapping 35 and then 38 opens the PLAYER_RECOMM dialog, which is visible at once, without
        // a ready signal.
        h.tap(35);
        h.tap(38);
        ProductOpDialog dialog = op.productDialog;
        assertEquals("PLAYER_RECOMM", dialog.getShowType());
        assertTrue(dialog.isDialogShowing());
        View loading = ReflectionHelpers.getField(dialog, "loading");
        IVideoWebViewProxy page = pageOf(dialog);
        WebView view = (WebView) page.getView();
        // Calling the client's callbacks directly drives the dialog: page start shows the loading
        // view, page finish hides it, and a load error shows the error view.
        shadowOf(view).getWebViewClient().onPageStarted(view, page.getUrl(), null);
        assertEquals(View.VISIBLE, loading.getVisibility());
        shadowOf(view).getWebViewClient().onPageFinished(view, page.getUrl());
        assertEquals(View.GONE, loading.getVisibility());
        View error = ReflectionHelpers.getField(dialog, "error");
        shadowOf(view).getWebViewClient().onReceivedError(view, -2, "offline", page.getUrl());
        assertEquals(View.VISIBLE, error.getVisibility());

        // the close button shows its image whole
        ImageView close = ((View) view.getParent()).findViewById(12);
        // Maps the drawable's bounds through the image matrix to get where the icon is drawn; the
        // icon must lie inside the view, otherwise part of it is cut off.
        RectF shown = new RectF(close.getDrawable().getBounds());
        close.getImageMatrix().mapRect(shown);
        assertTrue(shown.toString(), new RectF(0, 0, close.getWidth(), close.getHeight()).contains(shown));
        // Closing the recommendation leaves playback running.
        h.tap(close);
        assertNull(op.productDialog);
        assertTrue(player.isPlayingNow());
    }

    @Test
    public void withoutNetworkNoOfferIsAskedNorShown() throws Exception {
        PlayerHarness h = new PlayerHarness(1, 120000);
        ConnectivityManager cm = (ConnectivityManager) h.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network info makes the player see no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        // no engine plugin: its download is declined, so the system player plays
        H5VideoPlayer player = h.play(PlayerHarness.info(VIDEO, 102), 0,
                PlayerHarness.holder("getPlayerConfirmController", h.confirm(new ArrayList<>(), false)));
        H5VideoProductOperationController op = offers(player);
        // With no network no preload page exists, the recommendation reports unavailable, and
        // pausing opens no dialog.
        assertNull(op.webViewProxy);
        assertFalse(op.isRecommAvailable());
        controls(player).onPlayButtonClick();
        assertNull(op.productDialog);
    }
}
