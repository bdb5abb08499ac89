package com.tencent.mtt.video.browser.export.player;

// answers to IPlayConfirmController.showConfirmDlg; an int arg of 1 means "remember"
public interface OnPlayConfirmListener {
    void onDownloadSoConfirmed();

    void onDownloadSoCanceled();

    void onContinuePlay(int type);

    void onContinuePlayCanceled();

    void onPlayConfirmed(int type);

    void onPlayCanceled();

    void onPrepareConfirmed(int type);

    void onPrepareCanceled();
}
