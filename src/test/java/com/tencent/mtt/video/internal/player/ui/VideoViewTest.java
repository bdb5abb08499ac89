/*
 * Checks where VideoView puts its render view inside a 480×480 box for each frame mode, and what
 * rectangle its layout listener reports. The PlayerHost is a dynamic proxy, and the video size is
 * set before the looper is idled.
 */
package com.tencent.mtt.video.internal.player.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.graphics.Rect;
import android.os.Looper;
import android.view.View;

import com.tencent.mtt.video.internal.player.PlayerHost;

@RunWith(RobolectricTestRunner.class)
public class VideoViewTest {

    final Rect reported = new Rect();

    VideoView videoView(int width, int height) {
        PlayerHost host = (PlayerHost) Proxy.newProxyInstance(PlayerHost.class.getClassLoader(),
                new Class<?>[] {PlayerHost.class}, (p, m, args) -> m.getReturnType() == boolean.class ? false : null);
        VideoView v = new VideoView(RuntimeEnvironment.getApplication(), host);
        v.setLayoutListener((l, t, r, b) -> reported.set(l, t, r, b));
        v.setVideoSize(width, height);
        // Runs work that setVideoSize posted before the view is measured.
        shadowOf(Looper.getMainLooper()).idle();
        return v;
    }

    static Rect place(VideoView v, int mode) {
        v.setFrameMode(mode);
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 480);
        View r = v.renderView;
        return new Rect(r.getLeft(), r.getTop(), r.getRight(), r.getBottom());
    }

    @Test
    public void eachFrameModePlacesThePicture() {
        VideoView v = videoView(640, 360);
        // 640×360 fitted to width 480 scales by 0.75 to 480×270, centred at top (480−270)/2 = 105.
        // Mode 4 fills the height instead: width 640×480/360 ≈ 853, left (480−853)/2 ≈ −186, right
        // 667.
        assertEquals(new Rect(0, 105, 480, 375), place(v, 1));
        assertEquals(new Rect(0, 105, 480, 375), place(v, 2));
        assertEquals(new Rect(0, 0, 480, 480), place(v, 3));
        assertEquals(new Rect(-186, 0, 667, 480), place(v, 4));
        assertEquals(new Rect(-186, 0, 667, 480), reported);
    }

    @Test
    public void originalSizeKeepsASmallVideoUnscaled() {
        VideoView v = videoView(320, 180);
        // In mode 1 a 320×180 video keeps its size and is centred: left (480−320)/2 = 80, top
        // (480−180)/2 = 150. Mode 2 still scales it to the full width.
        assertEquals(new Rect(80, 150, 400, 330), place(v, 1));
        assertEquals(new Rect(0, 105, 480, 375), place(v, 2));
        assertEquals(new Rect(0, 105, 480, 375), reported);
    }
}
