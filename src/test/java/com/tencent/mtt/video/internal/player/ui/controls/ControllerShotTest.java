/*
 * Draws a full-screen VideoMediaControllerView into PNG files under target, once with the loading
 * overlay and once with the error overlay, using native graphics so the pictures are real pixels.
 * The same LoadingStatus object is reused between the two shots, and the test only checks that
 * both files are non-empty.
 */
package com.tencent.mtt.video.internal.player.ui.controls;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.tencent.common.resources.TESResources;

// Renders the full-screen controller to target/controller-loading.png and target/controller-error.png.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp")
public class ControllerShotTest {

    static File shot(Activity a, String name) throws Exception {
        // Idling first lets pending layout and posted work finish. The decor view is then drawn
        // into an ARGB_8888 bitmap of its own size.
        shadowOf(Looper.getMainLooper()).idle();
        View d = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888);
        d.draw(new Canvas(b));
        // FileOutputStream fails if the target directory does not exist.
        File f = new File("target", name);
        try (FileOutputStream o = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        return f;
    }

    @Test
    public void fullScreenLoadingAndError() throws Exception {
        ActivityController<Activity> c = Robolectric.buildActivity(Activity.class);
        // The theme is set before setup, so the window is created with it.
        c.get().setTheme(android.R.style.Theme_Material_NoActionBar_Fullscreen);
        Activity a = c.setup().get();
        FrameLayout root = new FrameLayout(a);
        // A solid background makes the controller's transparent areas visible in the pictures.
        root.setBackgroundColor(Color.rgb(40, 60, 90));
        VideoMediaControllerView v = new VideoMediaControllerView(a);
        root.addView(v, new FrameLayout.LayoutParams(-1, -1));
        a.setContentView(root);
        v.setTitles("Sample video", null);
        v.setViewMode(8);
        v.showControls(true);
        v.updateTopBar(60, false);
        v.setTopBarStatusIcon(TESResources.getDrawable("video_network_wifi"));
        OverlayParams play = new OverlayParams();
        play.playState = 1001;
        v.updatePlaybackInfo(play);
        ProgressInfo info = new ProgressInfo();
        info.progress = 300;
        info.bufferedProgress = 550;
        info.text = "00:36 / 02:00";
        v.updateProgress(info);
        LoadingStatus s = new LoadingStatus();
        s.percent = 37;
        s.message = "Loading…";
        // Overlay mode 11 with 37 percent gives the loading shot. Mode 14 later reuses the same
        // status, with error, retry and cancel texts from resources added.
        v.setOverlayMode(11);
        v.onLoadingStatusChanged(s);
        File loading = shot(a, "controller-loading.png");

        v.setOverlayMode(14);
        s.errorText = TESResources.getString("video_download_so_failed_text");
        s.retryText = TESResources.getString("video_download_so_failed_retry");
        s.cancelText = TESResources.getString("video_download_so_failed_end");
        v.onLoadingStatusChanged(s);
        File error = shot(a, "controller-error.png");

        // Only non-empty files are asserted; the pictures themselves are for viewing.
        assertTrue(loading.length() > 0);
        assertTrue(error.length() > 0);
    }
}
