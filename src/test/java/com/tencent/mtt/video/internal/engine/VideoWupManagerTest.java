/*
 * Checks that a type-1 CP info request completes exactly once, on the main looper, with a nonzero
 * code and a null response, while its request Bundle stays on the requester.
 */
package com.tencent.mtt.video.internal.engine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.tencent.mtt.video.browser.export.data.VideoWupRequester;
import com.tencent.mtt.video.internal.wup.VideoWupManager;

@RunWith(RobolectricTestRunner.class)
public class VideoWupManagerTest {

    @Test
    public void cpInfoRequestCompletesOnTheMainThreadAsFailed() {
        List<Integer> codes = new ArrayList<>();
        VideoWupRequester req = new VideoWupRequester() {
            public void onWupReqCompleted(int resultCode) {
                // The callback checks the looper itself, so a completion on any other thread fails
                // the test.
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                codes.add(resultCode);
            }
        };
        Bundle args = new Bundle();
        args.putString("web_url", "http://127.0.0.1/page.html");
        req.mReqObj = args;
        // Type 1 is the only type sendRequest sends; any other type completes at once with -1.
        req.mReqMethodType = 1;

        VideoWupManager.getInstance().sendRequest(req);
        // complete posts to the main handler, so the result only lands when the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, codes.size());
        // The code only has to be nonzero: -1 when the send fails, or a nonzero return code from
        // the response.
        assertNotEquals(0, codes.get(0).intValue());
        // A failed request leaves mRspObj null.
        assertNull(req.mRspObj);
        assertSame(args, req.mReqObj);
    }
}
