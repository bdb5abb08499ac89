/*
 * Keeps the VideoView and its player in step with the surface lifecycle, recording state in the
 * shared SurfaceSize object. On creation it marks the surface created. If the render view has a
 * parent, it then resets the surface for an active software-decoded player, re-applies the current
 * mode and notifies the player. On destruction it clears the flag. If the render view is still
 * attached, it sets the view's surface size to 1 × 1 and notifies the player unless a screen
 * switch is pending.
 */
package com.tencent.mtt.video.internal.player.ui;

import android.view.SurfaceHolder;

import com.tencent.common.utils.LogUtils;

class SurfaceCallback implements SurfaceHolder.Callback {
    final VideoView.SurfaceSize surfaceState;
    final VideoView videoView;

    SurfaceCallback(VideoView.SurfaceSize surfaceState, VideoView videoView) {
        this.surfaceState = surfaceState;
        this.videoView = videoView;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        this.surfaceState.width = width;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        LogUtils.d("WonderVideoView", "VideoView,surfaceCreated");
        this.surfaceState.created = true;
        if (this.videoView.renderView.getParent() != null) {
            if (this.videoView.player.isSoftwareDecodeMode()) {
                if (this.videoView.player.isActiveState()) {
                    this.videoView.resetSurface();
                }
            }
            this.videoView.applyMode(this.videoView.currentMode);
            this.videoView.player.onSurfaceCreated();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        LogUtils.d("WonderVideoView", "VideoView,surfaceDestroyed");
        this.surfaceState.created = false;
        if (this.videoView.renderView.getParent() != null) {
            this.videoView.surfaceWidth = 1;
            this.videoView.surfaceHeight = 1;
            if (!this.videoView.player.isScreenSwitchPending()) {
                this.videoView.player.onSurfaceDestroyed();
            }
        }
    }
}
