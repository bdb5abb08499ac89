/*
 * Robolectric tests of VideoMediaControllerView covering its bars for each view mode, play-state
 * icons, seek-bar levels, overlays, locking and touch handling. controller puts the view into a
 * fresh activity's full-size FrameLayout and records click, seek and controls-state callbacks as
 * strings in events. The order of that list is asserted. touch dispatches through the window's
 * decor view at window coordinates, so events pass through real hit testing rather than reaching a
 * view directly.
 */
package com.tencent.mtt.video.internal.player.ui.controls;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tencent.common.resources.TESResources;
import com.tencent.mtt.video.internal.player.ui.base.VideoSeekBar;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp")
public class VideoMediaControllerViewTest {

    /**
     * Shared by all listeners; several tests assert its exact order.
     */
    final List<String> events = new ArrayList<>();
    Activity activity;

    /**
     * Each call replaces activity with a new one. The view mode is set before the controls are
     * shown, and the looper is idled so posted work has run.
     */
    VideoMediaControllerView controller(int mode) {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        VideoMediaControllerView v = new VideoMediaControllerView(activity);
        FrameLayout root = new FrameLayout(activity);
        root.addView(v, new FrameLayout.LayoutParams(-1, -1));
        activity.setContentView(root);
        v.setClickListener(view -> events.add("click " + view.getId()));
        v.setSeekBarListener(new VideoSeekBar.SeekBarListener() {
            public void onSeekProgress(VideoSeekBar bar, int progress, boolean fromUser) { events.add("progress " + progress + " " + fromUser); }
            public void onSeekStart(VideoSeekBar bar) { events.add("start"); }
            public void onSeekStop(VideoSeekBar bar) { events.add("stop"); }
        });
        v.setTitles("Sample video", null);
        v.setViewMode(mode);
        v.showControls(true);
        shadowOf(Looper.getMainLooper()).idle();
        return v;
    }

    static int resId(String drawable) {
        // Resolves a drawable's id by name in the com.tencent.mtt.video package, for comparison
        // with the resource id Robolectric records for a loaded drawable.
        return TESResources.getResources().getIdentifier(drawable, "drawable", "com.tencent.mtt.video");
    }

    static OverlayParams playState(int state) {
        OverlayParams p = new OverlayParams();
        p.playState = state;
        return p;
    }

    void touch(int action, View target, float fx) {
        int[] loc = new int[2];
        target.getLocationInWindow(loc);
        long now = SystemClock.uptimeMillis();
        // x lies at fraction fx of the target's width from its left edge in window coordinates,
        // and y at its vertical middle.
        MotionEvent e = MotionEvent.obtain(now, now, action, loc[0] + target.getWidth() * fx, loc[1] + target.getHeight() / 2f, 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(e);
        e.recycle();
    }

    void tap(View target) {
        touch(MotionEvent.ACTION_DOWN, target, 0.5f);
        touch(MotionEvent.ACTION_UP, target, 0.5f);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fullScreenBarsShowTitleStatusPlayStateAndProgress() {
        SimpleDateFormat clock = new SimpleDateFormat("HH:mm");
        // The clock is read before and after building the controller, since the minute can change
        // in between; the status time must equal one of the two.
        String before = clock.format(new Date());
        VideoMediaControllerView v = controller(8);
        String after = clock.format(new Date());
        Drawable network = TESResources.getDrawable("video_network_4g");
        assertTrue(v.updateTopBar(30, true));
        assertTrue(v.setTopBarStatusIcon(network));
        v.updatePlaybackInfo(playState(1001));
        ProgressInfo info = new ProgressInfo();
        info.progress = 250;
        info.bufferedProgress = 500;
        info.text = "00:30 / 02:00";
        v.updateProgress(info);
        v.bottomBar.seekBar.draw(new Canvas(Bitmap.createBitmap(640, 40, Bitmap.Config.ARGB_8888)));

        assertEquals(View.VISIBLE, v.topBar.getVisibility());
        assertEquals(View.VISIBLE, v.bottomBar.getVisibility());
        assertEquals(View.VISIBLE, v.unlockButton.getVisibility());
        assertEquals("Sample video", v.topBar.titleView.getText().toString());
        String time = v.topBar.statusView.time;
        assertTrue(time, time.equals(before) || time.equals(after));
        assertTrue(v.topBar.statusView.charging);
        assertSame(network, v.topBar.statusView.statusIcon);
        ImageView play = v.bottomBar.findViewById(34);
        // Play state 1001 shows the pause icon and 1000 the play icon (645).
        assertEquals(resId("video_pause_fullscreen"), shadowOf(play.getDrawable()).getCreatedFromResId());
        LayerDrawable track = ReflectionHelpers.getField(v.bottomBar.seekBar, "track");
        // The levels are on a 0–10000 scale: progress 250 gives 2500 and buffered 500 gives 5000,
        // ten times the value given.
        assertEquals(2500, track.findDrawableByLayerId(android.R.id.progress).getLevel());
        assertEquals(5000, track.findDrawableByLayerId(android.R.id.secondaryProgress).getLevel());
        assertEquals("00:30 / 02:00", v.bottomBar.timeText.getText().toString());
        assertEquals(View.GONE, v.bottomBar.fullscreenButton.getVisibility());

        v.updatePlaybackInfo(playState(1000));
        assertEquals(resId("video_play_fullscreen"), shadowOf(play.getDrawable()).getCreatedFromResId());
        v.hideControls(true);
        assertEquals(View.GONE, v.topBar.getVisibility());
        assertEquals(View.GONE, v.bottomBar.getVisibility());
        assertEquals(View.GONE, v.unlockButton.getVisibility());
    }

    @Test
    public void smallWindowShowsFullScreenButtonAndFloatModeItsOwnButtons() {
        VideoMediaControllerView v = controller(3);
        // Mode 3 keeps the bottom bar with its fullscreen and small-window buttons and has no top
        // bar. Mode 1 detaches the bottom bar and attaches the close, to-fullscreen and zoom-hint
        // views.
        assertSame(v, v.bottomBar.getParent());
        assertEquals(View.VISIBLE, v.bottomBar.fullscreenButton.getVisibility());
        assertEquals(View.VISIBLE, v.smallWindowButton.getVisibility());
        assertNull(v.topBar);

        v.setViewMode(1);
        assertNull(v.bottomBar.getParent());
        assertSame(v, v.closeButton.getParent());
        assertSame(v, v.toFullscreenButton.getParent());
        assertSame(v, v.zoomHint.getParent());
    }

    @Test
    public void smallWindowButtonHiddenWithTheControlsStaysHiddenAsItsStateChanges() {
        VideoMediaControllerView v = controller(3);
        OverlayParams p = new OverlayParams();
        p.smallWindowState = 1;
        v.updatePlaybackInfo(p);
        // Once hidden with the controls, the small-window button must stay hidden when its state
        // later changes back.
        v.hideControls(true);
        p.smallWindowState = 0;
        v.updatePlaybackInfo(p);
        assertEquals(View.GONE, v.smallWindowButton.getVisibility());
    }

    @Test
    public void overlaysShowLoadingPercentErrorTextsAndPlayButton() {
        VideoMediaControllerView v = controller(8);
        LoadingStatus s = new LoadingStatus();
        s.percent = 37;
        s.message = "Loading";
        v.setOverlayMode(11);
        v.onLoadingStatusChanged(s);
        BaseOverlayView loading = v.overlayView;
        assertTrue(loading instanceof LoadingOverlay);
        assertSame(loading, v.getChildAt(0));
        // Mode 11 keeps the percent separate as "37%". Mode 12 reuses the same overlay and joins
        // it behind the message as "Loading 38%".
        assertEquals("37%", ReflectionHelpers.getField(loading, "percentText"));
        assertEquals("Loading", ReflectionHelpers.getField(loading, "displayText"));
        // State 12 reuses the overlay and moves the percent behind the message.
        v.setOverlayMode(12);
        s.percent = 38;
        v.onLoadingStatusChanged(s);
        assertSame(loading, v.overlayView);
        assertEquals("Loading 38%", ReflectionHelpers.getField(loading, "displayText"));

        v.setOverlayMode(14);
        s.errorText = "Network error.";
        s.retryText = "Retry";
        s.endText = null;
        // A null end text and an empty cancel text both hide their views.
        s.cancelText = "";
        v.onLoadingStatusChanged(s);
        ErrorView error = (ErrorView) v.overlayView;
        assertNull(loading.getParent());
        assertNotNull(error.icon.getDrawable());
        assertEquals("Network error.", error.errorText.getText().toString());
        assertEquals(View.VISIBLE, error.retryText.getVisibility());
        assertEquals("Retry", error.retryText.getText().toString());
        assertEquals(View.GONE, error.endText.getVisibility());
        assertEquals(View.GONE, error.cancelText.getVisibility());

        v.setOverlayMode(13);
        assertTrue(v.overlayView instanceof PlayButtonOverlay);
        assertEquals(View.VISIBLE, v.overlayView.findViewById(34).getVisibility());
        // A mode change keeps the overlay, beneath the bars.
        v.setViewMode(9);
        assertSame(v.overlayView, v.getChildAt(0));
        v.setOverlayMode(10);
        assertNull(v.overlayView);
    }

    @Test
    public void percentClearedBehindTheLoadingMessageLeavesTheMessageAlone() {
        VideoMediaControllerView v = controller(8);
        v.setOverlayMode(12);
        LoadingStatus s = new LoadingStatus();
        s.message = "Loading";
        // A percent of −1 after 38 restores the bare message.
        for (int percent : new int[] {38, -1}) {
            s.percent = percent;
            v.onLoadingStatusChanged(s);
        }
        assertEquals("Loading", ReflectionHelpers.getField(v.overlayView, "displayText"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void loadingOverlayWidensToItsMessageAtTheMessageSize() {
        VideoMediaControllerView v = controller(8);
        v.setOverlayMode(11);
        LoadingStatus s = new LoadingStatus();
        for (String message : new String[] {"Loading", "Loading the video from the page, please wait a little longer"}) {
            // percent starts at 0 and is raised on each pass, so every call carries a new value.
            // The overlay's width must equal the long message's width measured at the video_dp_14
            // text size.
            s.percent++;
            s.message = message;
            v.onLoadingStatusChanged(s);
        }
        Paint text = new Paint();
        text.setTextSize(TESResources.getDimensionPixelSize("video_dp_14"));
        assertEquals((int) text.measureText(s.message), v.overlayView.getLayoutParams().width);
    }

    @Test
    public void lockCollapsesBarsAndBackKeyTogglesControlsWhileLocked() {
        VideoMediaControllerView v = controller(9);
        v.setControlsStateListener(new VideoMediaControllerView.ControlsStateListener() {
            public void onControlsShown() { events.add("shown"); }
            public void onControlsHidden() { events.add("hidden"); }
            public void onLocked() { events.add("locked"); }
            public void onUnlocked() { events.add("unlocked"); }
        });
        // Tapping the unlock button locks the controller. The lock icon shows, the top bar shrinks
        // to its status height, and the bottom bar shrinks below its full height.
        tap(v.unlockButton);
        assertTrue(v.isLocked());
        assertEquals(resId("video_lock"), shadowOf(v.unlockButton.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, v.topBar.container.getVisibility());
        assertEquals(v.topBar.statusHeight, v.topBar.getLayoutParams().height);
        assertTrue(v.bottomBar.getLayoutParams().height < v.bottomBar.getBarHeight());

        // While locked, releasing the back key hides the controls; the listener sees locked,
        // hidden, shown, unlocked in that order.
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(v.isControlsVisible());
        v.showControls(true);
        tap(v.unlockButton);
        assertFalse(v.isLocked());
        assertEquals(View.VISIBLE, v.topBar.container.getVisibility());
        assertEquals(List.of("locked", "hidden", "shown", "unlocked"), events);
    }

    @Test
    public void draggingTheSeekBarReportsStartProgressAndStop() {
        VideoMediaControllerView v = controller(8);
        VideoSeekBar bar = v.bottomBar.seekBar;
        // Dragging from 25% to 75% reports start, a progress in the 200s, one in the 700s, then
        // stop, all from the user.
        touch(MotionEvent.ACTION_DOWN, bar, 0.25f);
        touch(MotionEvent.ACTION_MOVE, bar, 0.75f);
        // A progress update while dragging keeps the drag position, so the release reports nothing new.
        ProgressInfo info = new ProgressInfo();
        info.progress = 100;
        v.updateProgress(info);
        touch(MotionEvent.ACTION_UP, bar, 0.75f);
        assertEquals(4, events.size());
        assertEquals("start", events.get(0));
        assertTrue(events.get(1), events.get(1).matches("progress 2\\d\\d true"));
        assertTrue(events.get(2), events.get(2).matches("progress 7\\d\\d true"));
        assertEquals("stop", events.get(3));

        // A play state that forbids seeking leaves the bar deaf.
        OverlayParams p = playState(1000);
        // Seek state 1 with play state 1000 makes the bar ignore touches completely.
        p.seekState = 1;
        v.updatePlaybackInfo(p);
        events.clear();
        touch(MotionEvent.ACTION_DOWN, bar, 0.5f);
        touch(MotionEvent.ACTION_UP, bar, 0.5f);
        assertEquals(List.of(), events);
    }

    @Test
    public void tapsOnPlayAndRetryReachTheListenerButHiddenControlsDropTheirs() {
        VideoMediaControllerView v = controller(8);
        // The listener receives the tapped view's id: 34 for the play button and 14 for the retry
        // text.
        tap(v.bottomBar.findViewById(34));
        v.setOverlayMode(14);
        shadowOf(Looper.getMainLooper()).idle();
        ErrorView error = (ErrorView) v.overlayView;
        tap(error.retryText);
        assertEquals(List.of("click 34", "click 14"), events);

        // With the controls hidden, the top bar's menu click is dropped, while the error overlay's
        // retry is still delivered.
        v.hideControls(true);
        events.clear();
        v.topBar.menuButton.performClick();
        error.retryText.performClick();
        assertEquals(List.of("click 14"), events);
    }
}
