// Stand-in for the host application's request channel: the answer to one request.
package com.tencent.common.wup;

public interface IWUPRequestCallBack {
    void onWUPTaskSuccess(WUPRequest request, WUPResponse response);

    void onWUPTaskFail(WUPRequest request);
}
