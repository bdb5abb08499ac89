/*
 * Checks that PlayerEngineConfig flags survive a new config instance and that H5VideoDataManager
 * remembers a clarity for each video id. init gives VideoManager a host over a fresh temp
 * directory and then drops the cached config. dropConfig runs after each test as well and nulls
 * the private static instance by reflection, so the next getInstance builds a new config from
 * storage.
 */
package com.tencent.mtt.video.internal.engine;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.tencent.mtt.video.browser.export.data.H5VideoVisitInfo;
import com.tencent.mtt.video.example.ExampleHost;

@RunWith(RobolectricTestRunner.class)
public class EngineSettingsTest {

    @Before
    public void init() throws Exception {
        VideoManager.getInstance().init(RuntimeEnvironment.getApplication(),
                new ExampleHost(Files.createTempDirectory("cfg").toFile()), 0);
        // Dropped after init so the first config in a test is built against this test's host.
        dropConfig();
    }

    /** As at a new start of the process: the next getInstance() makes a new config. */
    @After
    public void dropConfig() throws Exception {
        Field f = PlayerEngineConfig.class.getDeclaredField("instance");
        f.setAccessible(true);
        // The field is static, so the receiver is null.
        f.set(null, null);
    }

    @Test
    public void guidesShownStayShownForANewConfig() throws Exception {
        assertFalse(PlayerEngineConfig.getInstance().isGuideShown());
        PlayerEngineConfig.getInstance().setGuideShown(true);
        dropConfig();
        // The new instance can only see true if setGuideShown stored it through the host.
        assertTrue(PlayerEngineConfig.getInstance().isGuideShown());
        // The seek guide flag is kept apart from the guide flag and stays false.
        assertFalse(PlayerEngineConfig.getInstance().isSeekGuideShown());
    }

    @Test
    public void chosenClarityIsRememberedPerVideo() {
        H5VideoDataManager data = VideoManager.getInstance().getH5VideoDataManager();
        // A video id with no stored visit gives null.
        assertNull(data.getVideoVisitInfo(7));
        data.setVideoClarity(7, 2);
        H5VideoVisitInfo info = data.getVideoVisitInfo(7);
        assertEquals(2, info.mDramaHD);
        // Setting a clarity also stamps the visit time.
        assertTrue(info.mVisitTime > 0);
        // Id 8 stays unknown, so the entry is kept per id.
        assertNull(data.getVideoVisitInfo(8));
    }
}
