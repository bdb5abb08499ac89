package com.tencent.mtt.video.internal.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.tencent.mtt.video.internal.device.DeviceFeatures;
import com.tencent.mtt.video.internal.device.DeviceModel;
import com.tencent.mtt.video.internal.engine.VideoManager;
import com.tencent.mtt.video.internal.player.ui.ScreenListener;
import com.tencent.mtt.video.internal.player.ui.VideoView;

/**
 * Places the VideoView for a screen mode: 102/104/105 in a frame over the whole window of the
 * host's activity, 103 in a small floating window (over all apps with the overlay permission,
 * else over the activity), and 101 back where the page had put it.
 */
class ScreenPresenter {
    final PlayerHost host;
    boolean backgrounded;
    // The floating window's place and size.
    WindowManager.LayoutParams layoutParams;
    ScreenListener screenListener;
    private VideoView videoView;
    private int mode = 101;
    // The frame the view is in while not in the page, and the window manager when it floats.
    private FrameLayout container;
    private WindowManager windowManager;
    private boolean overlay;
    // Where the page had the view.
    private ViewGroup pageParent;
    private int pageIndex;
    private ViewGroup.LayoutParams pageParams;

    ScreenPresenter(PlayerHost host) {
        this.host = host;
    }

    void setVideoView(VideoView view) {
        videoView = view;
    }

    // The view is in a frame of the presenter, so it shows without the page.
    boolean isReady() {
        return container != null && videoView != null && videoView.getParent() == container;
    }

    void prepareSwitch() {
        backgrounded = false;
    }

    void switchToScreen(int target) {
        if (videoView == null)
            return;
        int from = mode;
        if (target == 101) {
            restore();
        } else if (target == 103) {
            showInWindow();
        } else {
            showFullScreen();
        }
        mode = target;
        onScreenChanged(from, target);
    }

    private void showFullScreen() {
        ViewGroup root = host.getRootView();
        if (root == null)
            return;
        if (container != null && windowManager == null && container.getParent() == root) {
            place(container);
            return;
        }
        FrameLayout frame = new FrameLayout(root.getContext());
        frame.setBackgroundColor(Color.BLACK);
        place(frame);
        root.addView(frame, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    private void showInWindow() {
        Activity activity = host.getActivity();
        Context app = VideoManager.getInstance().getApplicationContext();
        boolean canOverlay = DeviceModel.hasOverlayPermission(app);
        if (!canOverlay && activity == null)
            return;
        WindowManager wm = (WindowManager) (canOverlay ? app : activity).getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams lp = windowParams();
        lp.type = canOverlay ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_APPLICATION;
        FrameLayout frame = new FrameLayout(canOverlay ? app : activity);
        frame.setBackgroundColor(Color.BLACK);
        place(frame);
        wm.addView(frame, lp);
        windowManager = wm;
        overlay = canOverlay;
    }

    // Moves the view into frame, which becomes the presenter's container.
    private void place(FrameLayout frame) {
        ViewParent parent = videoView.getParent();
        if (parent instanceof ViewGroup && parent != frame) {
            ViewGroup group = (ViewGroup) parent;
            if (group != container) {
                pageParent = group;
                pageIndex = group.indexOfChild(videoView);
                pageParams = videoView.getLayoutParams();
            }
            group.removeView(videoView);
        }
        if (videoView.getParent() == null)
            frame.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        if (frame != container) {
            dropContainer();
            container = frame;
        }
    }

    private void dropContainer() {
        if (container == null)
            return;
        if (windowManager != null) {
            windowManager.removeView(container);
        } else if (container.getParent() instanceof ViewGroup) {
            ((ViewGroup) container.getParent()).removeView(container);
        }
        container = null;
        windowManager = null;
        overlay = false;
    }

    // Puts the view back in the page and drops the frame.
    void restore() {
        if (videoView != null && container != null && videoView.getParent() == container) {
            container.removeView(videoView);
            if (pageParent != null)
                pageParent.addView(videoView, Math.min(pageIndex, pageParent.getChildCount()), pageParams);
        }
        dropContainer();
        pageParent = null;
        mode = 101;
    }

    // A reset play leaves nothing to show in the floating window until the next video does.
    void onEnterBackground() {
        if (windowManager != null)
            onHide();
    }

    void resumeIfNeeded() {
        if (backgrounded)
            onShow();
    }

    View getView() {
        return container != null ? container : videoView;
    }

    void onPause() {
        if (container != null)
            container.setKeepScreenOn(false);
    }

    void onResume() {
        resumeIfNeeded();
        if (container != null)
            container.setKeepScreenOn(true);
    }

    void onStop() {
        onHide();
    }

    boolean switchIfAllowed(int currentMode, int targetScreenMode, boolean manual) {
        return currentMode != targetScreenMode && (manual || !backgrounded) && checkScreen(currentMode, targetScreenMode);
    }

    // The frame is laid out again for the new mode.
    void onReset() {
        if (container != null)
            container.requestLayout();
    }

    void updateSize(int width, int height) {
        setSize(true, width, height);
    }

    boolean onHide() {
        if (container == null || container.getVisibility() != View.VISIBLE)
            return false;
        container.setVisibility(View.GONE);
        return true;
    }

    // Full screen needs the host's activity; the floating window that or the overlay permission.
    boolean checkScreen(int screenMode, int requestedMode) {
        if (requestedMode == 101)
            return true;
        if (requestedMode == 103)
            return host.getActivity() != null || DeviceModel.hasOverlayPermission(VideoManager.getInstance().getApplicationContext());
        return host.getRootView() != null;
    }

    void onShow() {
        backgrounded = false;
        if (container != null)
            container.setVisibility(View.VISIBLE);
    }

    void onScreenChanged(int from, int to) {
        if (screenListener != null)
            screenListener.onScreenChanged(from, to);
    }

    void setSize(boolean relayout, int width, int height) {
        WindowManager.LayoutParams lp = windowParams();
        lp.width = width;
        lp.height = height;
        if (relayout)
            relayout();
    }

    // A size of 0 keeps the window's size.
    void setRect(int left, int top, int width, int height) {
        WindowManager.LayoutParams lp = windowParams();
        lp.x = left;
        lp.y = top;
        if (width > 0 && height > 0) {
            lp.width = width;
            lp.height = height;
        }
        relayout();
    }

    void move(int x, int y) {
        setRect(x, y, 0, 0);
    }

    // The activity holding the view, or any for a window over all apps.
    boolean canAttach(Context ctx) {
        return ctx != null && (overlay || ctx == host.getActivity());
    }

    private void relayout() {
        if (windowManager != null && container != null)
            windowManager.updateViewLayout(container, layoutParams);
    }

    // By default half the screen's width at the top left, 16:9.
    private WindowManager.LayoutParams windowParams() {
        if (layoutParams == null) {
            int width = DeviceFeatures.getScreenWidth(VideoManager.getInstance().getApplicationContext()) / 2;
            layoutParams = new WindowManager.LayoutParams(width, width * 9 / 16, WindowManager.LayoutParams.TYPE_APPLICATION,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        }
        return layoutParams;
    }
}
