// Stand-in for the host application's request channel. Each request goes to the stand-in server of its
// name (com.tencent.common.wup.server); the answer, or the failure (no network, no such server, the
// server can't answer), comes back through the request's callback on the main looper.
package com.tencent.common.wup;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tencent.common.http.Apn;
import com.tencent.common.wup.server.VideoCpInfoServer;
import com.tencent.common.wup.server.VideoRecomServer;
import com.tencent.common.wup.server.VideoStatServer;
import com.tencent.common.wup.server.WupServer;

import java.util.HashMap;
import java.util.Map;

public class WUPTaskProxy {
    private static final Map<String, WupServer> servers = new HashMap<>();

    static {
        servers.put("videostat", new VideoStatServer());
        servers.put("videorecom", new VideoRecomServer());
        servers.put("video", new VideoCpInfoServer());
    }

    public static WupServer getServer(String name) {
        return servers.get(name);
    }

    public static void send(final WUPRequest request) {
        Log.d("WUPTaskProxy", "send " + request.serverName + "." + request.funcName);
        new Handler(Looper.getMainLooper()).post(() -> {
            WUPResponse response = null;
            WupServer server = servers.get(request.serverName);
            if (Apn.isNetworkAvailable() && server != null) {
                try {
                    response = server.serve(request);
                } catch (RuntimeException e) {
                    Log.w("WUPTaskProxy", request.serverName + "." + request.funcName + " failed", e);
                }
            }
            if (request.callBack == null) {
                return;
            }
            if (response != null) {
                request.callBack.onWUPTaskSuccess(request, response);
            } else {
                request.callBack.onWUPTaskFail(request);
            }
        });
    }
}
