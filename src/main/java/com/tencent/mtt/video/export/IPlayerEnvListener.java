package com.tencent.mtt.video.export;

import android.app.Activity;

/** Activity lifecycle of the env's window, as told by PlayerEnv. */
public interface IPlayerEnvListener {
    void onPause(Activity activity);

    void onResume(Activity activity);

    void onDestroy(Activity activity);
}
