/*
 * Tests which hint panels GestureHintView shows for each type, their labels and text size, and the
 * order of the animations its hands run. Type 0 shows the volume and brightness panels, and type 1
 * shows only the seek panel. show pauses the Choreographer and builds the view in a fresh
 * activity. passes then steps the looper clock in 20 ms slices and records each change in a hand's
 * current animation.
 */
package com.tencent.mtt.video.internal.player.ui.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.TextView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp")
public class GestureHintViewTest {

    static GestureHintView show(int type) {
        // Frames then run only as the clock moves, so the passes can be watched one by one.
        ShadowChoreographer.setPaused(true);
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // The 40 passed here reappears as the seek panel's top margin (425).
        GestureHintView g = new GestureHintView(a, type, null, 40);
        a.setContentView(g);
        return g;
    }

    static ViewGroup panel(View hand) {
        return (ViewGroup) hand.getParent();
    }

    static TextView labelView(View hand) {
        ViewGroup p = panel(hand);
        // The label is taken as the panel's last child.
        return (TextView) p.getChildAt(p.getChildCount() - 1);
    }

    static String label(View hand) {
        return labelView(hand).getText().toString();
    }

    // The animations each hand runs, in order, over the next ms milliseconds of frames.
    static List<Animation> passes(View hand, long ms) {
        List<Animation> seen = new ArrayList<>();
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Animation a = hand.getAnimation();
            // Consecutive samples of the same animation collapse into one entry, while an
            // animation that returns after another is added again. That way forward, reverse,
            // forward shows as three entries.
            if (seen.isEmpty() || seen.get(seen.size() - 1) != a) {
                seen.add(a);
            }
        }
        return seen;
    }

    @Test
    public void volumeAndBrightnessHandsSlideBackAndForthThenRest() {
        GestureHintView g = show(0);
        assertEquals(View.GONE, panel(g.seekHand).getVisibility());
        assertEquals(View.VISIBLE, panel(g.volumeHand).getVisibility());
        assertEquals(View.VISIBLE, panel(g.brightnessHand).getVisibility());
        assertEquals("Volume", label(g.volumeHand));
        assertEquals("Brightness", label(g.brightnessHand));

        // Over 7 s the volume hand alternates forward and reverse and finishes on a forward pass
        // that has ended. The brightness hand also rests on its forward animation, with no repeats
        // left.
        List<Animation> volume = passes(g.volumeHand, 7000);
        assertEquals(List.of(g.volumeAnimation, g.volumeReverseAnimation, g.volumeAnimation,
                g.volumeReverseAnimation, g.volumeAnimation), volume);
        assertTrue(g.volumeAnimation.hasEnded());
        assertSame(g.brightnessAnimation, g.brightnessHand.getAnimation());
        assertTrue(g.brightnessAnimation.hasEnded());
        assertEquals(0, g.brightnessRepeatCount);
    }

    @Test
    public void seekHandSlidesOnItsOwnPanel() {
        GestureHintView g = show(1);
        assertEquals(View.VISIBLE, panel(g.seekHand).getVisibility());
        assertEquals(View.GONE, panel(g.volumeHand).getVisibility());
        assertEquals(View.GONE, panel(g.brightnessHand).getVisibility());
        assertEquals("Seek", label(g.seekHand));
        // Top margin 40 comes straight from the constructor argument.
        assertEquals(40, ((ViewGroup.MarginLayoutParams) panel(g.seekHand).getLayoutParams()).topMargin);
        assertEquals(List.of(g.seekAnimation, g.seekReverseAnimation), passes(g.seekHand, 1500));
    }

    // On a screen of density 2 the labels are 7 dp, 14 pixels.
    @Test
    @Config(qualifiers = "w640dp-h360dp-xhdpi")
    public void labelsAreSevenDpOnADenseScreen() {
        GestureHintView g = show(0);
        for (View hand : new View[] {g.brightnessHand, g.seekHand, g.volumeHand})
            assertEquals(14f, labelView(hand).getTextSize(), 0f);
    }
}
