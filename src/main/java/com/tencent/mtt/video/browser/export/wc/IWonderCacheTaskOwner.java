/*
 * Receives a cache task's info, error, progress and completion callbacks, and answers the task's
 * queries about priority, parallel download, memory caching, user agent and private browsing.
 */
package com.tencent.mtt.video.browser.export.wc;

public interface IWonderCacheTaskOwner {
    void onCacheInfo(IWonderCacheTask task);

    void onCacheError(IWonderCacheTask task, int code, String msg);

    void onCacheCompletion(IWonderCacheTask task, long downloaded, long total, boolean hasNext);

    void onCacheProgress(IWonderCacheTask task, int progress, long downloadedSize, int bufferedPercent);

    // the highest priority owner becomes the master
    int getPriority();

    boolean supportParallelDownload();

    boolean canMemoryCache();

    String getUA();

    boolean getPrivateBrowsing(String url);
}
