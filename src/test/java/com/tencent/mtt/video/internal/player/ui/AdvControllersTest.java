/*
 * Checks the ads an ExampleVipPlay provider hands to the controls: a float layer in the activity,
 * a hint text on the control bar and a pop view added to the bar. All three must carry the
 * provider's text. A click on a view with id 60 must hide all three. A FloatAdvLayer built without
 * a place must create no container when asked to show.
 */
package com.tencent.mtt.video.internal.player.ui;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import com.tencent.mtt.video.example.ExampleHolder;
import com.tencent.mtt.video.example.ExampleVipPlay;
import com.tencent.mtt.video.internal.player.H5VideoPlayer;
import com.tencent.mtt.video.internal.player.PlayerHarness;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp")
public class AdvControllersTest {
    static final String AD = "Ad: the next episode";

    @Test
    public void floatBottomBarAndPopAdsShowWhatTheProviderHandsAndHideOnItsWord() throws Exception {
        PlayerHarness h = new PlayerHarness(1, 5000);
        ExampleVipPlay vip = new ExampleVipPlay(h.activity, AD);
        H5VideoPlayer player = h.play(PlayerHarness.info("http://127.0.0.1/v.mp4", 102), 0,
                new ExampleHolder(vip, false, null));
        H5VideoMediaController controls = player.controlView;
        Object bar = ReflectionHelpers.getField(controls, "controlBar");
        // The float layer is looked up by id 61 in the whole activity, not inside the controls.
        ViewGroup floatAds = h.activity.findViewById(61);
        assertEquals(View.VISIBLE, floatAds.getVisibility());
        assertEquals(AD, ((TextView) floatAds.getChildAt(0)).getText().toString());
        assertEquals(AD, ReflectionHelpers.getField(bar, "hintText").toString());
        View pop = ReflectionHelpers.getField(ReflectionHelpers.getField(controls, "popAdvController"), "adv");
        assertSame(bar, pop.getParent());
        assertEquals(AD, ((TextView) pop).getText().toString());

        // A bare view with id 60 is enough, so onClick must go by the view's id rather than by
        // which view was clicked.
        View adButton = new View(h.activity);
        adButton.setId(60);
        controls.onClick(adButton);
        // After the click the float layer is gone, the bar's hint text is cleared and the pop view
        // is removed from the bar.
        assertEquals(View.GONE, floatAds.getVisibility());
        assertNull((Object) ReflectionHelpers.getField(bar, "hintText"));
        assertNull(pop.getParent());

        // a float layer that knows no place yet shows nothing
        FloatAdvLayer unplaced = new FloatAdvLayer(h.activity, controls);
        unplaced.reqShowFloatAdv(vip);
        // The container field stays null, so nothing was built or attached.
        assertNull((Object) ReflectionHelpers.getField(unplaced, "container"));
    }
}
