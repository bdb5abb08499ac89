package com.tencent.mtt.video.browser.export.data;

/** One request to the video service; the answer lands in mRspObj before onWupReqCompleted. */
public abstract class VideoWupRequester {
    public Object mReqObj;
    public Object mRspObj;
    public int mReqMethodType;

    /** resultCode 0 = success. */
    public abstract void onWupReqCompleted(int resultCode);
}
