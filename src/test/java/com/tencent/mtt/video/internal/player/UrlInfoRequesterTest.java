package com.tencent.mtt.video.internal.player;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import com.tencent.mtt.video.example.ExampleHolder;
import com.tencent.mtt.video.export.H5VideoInfo;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp")
public class UrlInfoRequesterTest {
    static final String VIDEO = "http://127.0.0.1/v.mp4";

    /**
     * Every test plays the same video and varies only the page url, since answers are cached by
     * page.
     */
    H5VideoPlayer playPage(PlayerHarness h, String page) throws InterruptedException {
        H5VideoInfo info = PlayerHarness.info(VIDEO, 102);
        info.mWebUrl = page;
        info.mFromWhere = 1;
        return h.play(info, 0, new ExampleHolder(null, false, null));
    }

    @Test
    public void thePagesCpInfoIsAskedCachedAndServesTheClarities() throws Exception {
        PlayerHarness h = new PlayerHarness(1, 5000);
        String page = "http://localhost/page.html";
        H5VideoPlayer player = playPage(h, page);
        assertTrue(h.idleUntil(() -> player.getCpInfo() != null)); // asked once the first frame shows
        // The clarity 3 in the answer must reach the controls as three HD clarities, ability 2 in
        // its can list becomes usable, and no sniff is needed.
        assertEquals("{\"cp\":\"local\",\"can\":[1,2],\"clarity\":3}", player.getCpInfo());
        assertTrue(player.canUseAbility(2));
        assertEquals(3, player.controlView.getHDClarityCount());
        assertTrue(h.host.sniffed.isEmpty());

        // Requesting the same page again must be served from the cache, leaving the pending
        // request object the same instance.
        UrlInfoRequester requester = ReflectionHelpers.getField(player, "urlInfoRequester");
        Object asked = requester.requester.mReqObj;
        requester.request(page);
        assertSame(asked, requester.requester.mReqObj);
    }

    @Test
    public void aPageWithoutCpInfoIsCachedEmptyAndSniffedAgain() throws Exception {
        PlayerHarness h = new PlayerHarness(1, 5000);
        String page = "http://127.0.0.1/page.html";
        H5VideoPlayer player = playPage(h, page);
        UrlInfoRequester requester = ReflectionHelpers.getField(player, "urlInfoRequester");
        // An empty answer is cached too, so isCached turns true while getCpInfo is empty, and the
        // page is sniffed exactly once.
        assertTrue(h.idleUntil(() -> requester.isCached(page)));
        assertEquals("", player.getCpInfo());
        assertFalse(player.canUseAbility(2));
        assertEquals("[" + page + "]", h.host.sniffed.toString());
    }
}
