/*
 * Callbacks delivered to the object given to IMusicPlayer.setEvent. They cover playback events, a
 * prepare result with a version, and a download's start, length and percent progress.
 */
package com.tencent.mtt.video.browser.export.player;

public interface IMusicEvent {
    void onMusicPrepare();

    void onMusicCompletion();

    void onMusicBufferingUpdate(int percent);

    void onMusicError(int what, int extra);

    void onMusicSeekCompletion(int position);

    // result 0 ok, -1 failed
    void onPrepareFinished(int result, int version);

    void onDownloadWillStart();

    void onDownloadStart(int length);

    void onDownloadProgress(int percent);

    void onNeedDownloadWonderPlayer(String fileExt, String sizeText, boolean notified);
}
