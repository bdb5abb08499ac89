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

import com.tencent.mtt.video.example.ExampleHost;
import com.tencent.mtt.video.internal.engine.VideoManager;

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
        VideoFrameHelper.getVideoDuration(app, clip.getPath());
        assertEquals(1234, VideoFrameHelper.getVideoDuration(app, clip.getPath()));
        Bitmap frame = VideoFrameHelper.getFrameBitmap(app, clip.getPath(), 500, null);
        assertEquals(160, frame.getWidth());
        assertEquals(120, frame.getHeight());
        assertNull(VideoFrameHelper.getFrameBitmap(app, new File(dir, "missing.mp4").getPath(), 500, null));
    }
}
