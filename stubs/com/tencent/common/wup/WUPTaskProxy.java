// Stand-in for the host application's request channel. No server is reachable yet, so every request
// is answered as failed, through its callback on the main looper.
package com.tencent.common.wup;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class WUPTaskProxy {
    public static void send(final WUPRequest request) {
        Log.d("WUPTaskProxy", "send " + request.serverName + "." + request.funcName);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (request.callBack != null) {
                request.callBack.onWUPTaskFail(request);
            }
        });
    }
}
