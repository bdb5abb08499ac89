package com.tencent.mtt.video.internal.engine;

import android.content.Intent;

/**
 * Receives the battery and connectivity broadcasts that BroadcastReceiverManager fans out.
 */
public interface BroadcastListener {
    void onBroadcastReceived(Intent intent);
}
