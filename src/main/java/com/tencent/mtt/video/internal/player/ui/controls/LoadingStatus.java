package com.tencent.mtt.video.internal.player.ui.controls;

/**
 * What the centre overlay shows: the loading percent (-1 for none), the loading message and
 * the four texts of the error row.
 */
public class LoadingStatus {
    public int percent = -1;
    public String message;
    public String errorText;
    public String retryText;
    public String endText;
    public String cancelText;
}
