package com.tencent.mtt.video.internal.wup;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.common.wup.IWUPRequestCallBack;
import com.tencent.common.wup.WUPRequest;
import com.tencent.common.wup.WUPResponse;
import com.tencent.common.wup.WUPTaskProxy;
import com.tencent.mtt.video.browser.export.data.VideoWupRequester;

/**
 * Sends VideoWupRequesters over the host's request channel. Method type 1 asks the CP info of a
 * page url (request Bundle {"web_url"}); the answer ("rsp") lands in mRspObj, and
 * onWupReqCompleted runs on the main thread (0 = ok, else the failure code, -1 if none).
 */
public class VideoWupManager {
    private static final VideoWupManager instance = new VideoWupManager();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static VideoWupManager getInstance() {
        return instance;
    }

    public void sendRequest(final VideoWupRequester requester) {
        if (requester.mReqMethodType != 1) {
            complete(requester, null, -1);
            return;
        }
        WUPRequest req = new WUPRequest("video", "getCpInfo");
        Bundle args = (Bundle) requester.mReqObj;
        for (String key : args.keySet())
            req.put(key, args.get(key));
        req.setRequestCallBack(new IWUPRequestCallBack() {
            @Override
            public void onWUPTaskSuccess(WUPRequest request, WUPResponse response) {
                Integer code = response.getReturnCode();
                complete(requester, response.get("rsp"), code == null ? 0 : code.intValue());
            }

            @Override
            public void onWUPTaskFail(WUPRequest request) {
                complete(requester, null, -1);
            }
        });
        WUPTaskProxy.send(req);
    }

    private void complete(final VideoWupRequester requester, final Object rsp, final int code) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                requester.mRspObj = rsp;
                requester.onWupReqCompleted(code);
            }
        });
    }
}
