/*
 * Checks that DeviceFeatures reports screen width, height and density in pixels and that width and
 * height follow the orientation.
 */
package com.tencent.mtt.video.internal.device;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DeviceFeaturesTest {

    @Test
    @Config(qualifiers = "w480dp-h800dp-xhdpi")
    public void screenSizeIsInPixelsAndFollowsRotation() {
        Context ctx = RuntimeEnvironment.getApplication();
        // xhdpi is 320 dpi with a scale of 2, so 480 dp gives 960 px and 800 dp gives 1600 px.
        assertEquals(960, DeviceFeatures.getScreenWidth(ctx));
        assertEquals(1600, DeviceFeatures.getScreenHeight(ctx));
        assertEquals(320, DeviceFeatures.getDensityDpi(ctx));

        // "+land" keeps the other qualifiers and swaps the axes, so width and height trade values.
        RuntimeEnvironment.setQualifiers("+land");
        assertEquals(1600, DeviceFeatures.getScreenWidth(ctx));
        assertEquals(960, DeviceFeatures.getScreenHeight(ctx));
    }
}
