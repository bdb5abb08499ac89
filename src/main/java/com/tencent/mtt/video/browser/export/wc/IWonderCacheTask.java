package com.tencent.mtt.video.browser.export.wc;

public interface IWonderCacheTask {
    enum TaskState { State_Pause, State_Downloading, State_Pause_NETWORKCHANGED, State_Failed, State_Completed, State_Stop }

    boolean start();

    void stop();

    // true when the last owner left and the task was stopped
    boolean stop(IWonderCacheTaskOwner owner);

    void pause(boolean byNetworkChange);

    void resume(boolean byNetworkChange);

    void resetState(boolean restart);

    void setAsMaster(IWonderCacheTaskOwner owner);

    void setVideoRate(int rate);

    // seg -1 = the playlist
    long seek(int seg, long pos, int whence);

    // > 0 bytes read, 0 nothing yet, -1 end, -2 stopped
    int fillBuffer(byte[] buf, int offset, int len);

    String getUrl();

    String getJumpUrl();

    int getHttpStatus();

    long getReadPos();

    long getContentLength();

    long getSegContentLength(int seg);

    boolean isSupportResume();

    int updateCurrentSpeed();

    long getCostTime();

    long getLastestConnectTime();

    TaskState getState();

    boolean isUseFileCache();

    // 0 mp4, 1 m3u8, 2 yunbo, -1 memory
    int getVideoType();

    long getRemainingSize();

    boolean isComplete();

    long getDownloadedSize();

    int getBufferedPercent();
}
