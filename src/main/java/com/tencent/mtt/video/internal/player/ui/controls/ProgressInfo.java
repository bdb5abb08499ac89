package com.tencent.mtt.video.internal.player.ui.controls;

/**
 * Played and buffered parts (0..1000) and the time text, pushed to the control bar.
 */
public class ProgressInfo {
    public int progress;
    public int bufferedProgress;
    public String text;
}
