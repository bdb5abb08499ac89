/*
 * Reads duration and frames from a local MP4 through VideoFrameHelper with the engine plugin
 * installed. It builds the clip with Engine.mp4 at 160×120, checks the duration, the native frame
 * size, a requested size and a missing file. A second test plays a clip through the player harness
 * and waits for its cover image.
 */
package com.tencent.mtt.video.internal.media;

import static org.junit.Assert.*;

import android.app.Application;
import android.graphics.Bitmap;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import com.tencent.common.utils.Md5Utils;
import com.tencent.common.utils.bitmap.QImageParams;
import com.tencent.mtt.video.example.ExampleHost;
import com.tencent.mtt.video.internal.engine.VideoManager;
import com.tencent.mtt.video.internal.player.PlayerHarness;

// RGB 565 frames need the native graphics
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoFrameHelperTest {
    @After
    public void tearDown() {
        Engine.uninstall();
    }

    @Test
    public void frameAndDurationOfALocalMp4() throws Exception {
        Engine.install();
        Application app = RuntimeEnvironment.getApplication();
        File dir = Files.createTempDirectory("frames").toFile();
        VideoManager.getInstance().init(app, new ExampleHost(dir), 0);
        File clip = new File(dir, "clip.mp4");
        Files.write(clip.toPath(), Engine.mp4(1234, 160, 120, 1000));
        // the engine plugin is prepared as the player prepares it; a first call finds it ready
        MediaCapabilityChecker.getInstance(app).prepareSoSessionIfNeed(1, null, false, false);
        // The result of this first call is not checked; the assertion uses the second call.
        VideoFrameHelper.getVideoDuration(app, clip.getPath());
        assertEquals(1234, VideoFrameHelper.getVideoDuration(app, clip.getPath()));
        // With no size requested, the frame keeps the clip's 160×120 track size.
        Bitmap frame = VideoFrameHelper.getFrameBitmap(app, clip.getPath(), 500, null);
        assertEquals(160, frame.getWidth());
        assertEquals(120, frame.getHeight());
        // a size asked for: the frame scaled to it
        QImageParams size = new QImageParams();
        size.mWidth = 320;
        size.mHeight = 240;
        // Asking for 320×240 doubles each side of the 160×120 frame.
        frame = VideoFrameHelper.getFrameBitmap(app, clip.getPath(), 500, size);
        assertEquals(320, frame.getWidth());
        assertEquals(240, frame.getHeight());
        // A path with no file yields null rather than a bitmap.
        assertNull(VideoFrameHelper.getFrameBitmap(app, new File(dir, "missing.mp4").getPath(), 500, null));
    }

    @Test
    public void firstVideoOfTheProcessGetsItsCover() throws Exception {
        // the frame helper hasn't readied the engine yet
        ReflectionHelpers.setStaticField(VideoFrameHelper.class, "sInitialized", false);
        Engine.install();
        // The harness plays the clip as a page video would, which is what triggers the cover.
        PlayerHarness h = new PlayerHarness(1, 0);
        File clip = new File(h.host.getVideoCacheDir(), "clip.mp4");
        Files.write(clip.toPath(), Engine.mp4(2000, 160, 120, 1000));
        h.play(PlayerHarness.info(clip.getPath(), 102), 0, null);
        // The cover is written to the host's video cache folder, named by the MD5 of the clip's
        // path plus ".jpg".
        File cover = new File(h.host.getVideoCacheDir(), Md5Utils.getMD5(clip.getPath()) + ".jpg");
        // idleUntil returns whether the file became non-empty in time.
        assertTrue(h.idleUntil(() -> cover.length() > 0));
        h.player.switchToServicePlayer();
    }
}
