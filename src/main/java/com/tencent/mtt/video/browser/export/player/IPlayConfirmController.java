package com.tencent.mtt.video.browser.export.player;

import android.app.Activity;

public interface IPlayConfirmController {
    // type 1 plugin download (sizeMB shown), 2 continue on 2G/3G, 3 play confirm
    void showConfirmDlg(int type, String sizeMB, Activity activity);

    boolean isShowing(int type);

    boolean isAlertDialogShowing();

    void dismiss();
}
