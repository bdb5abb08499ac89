/*
 * Declares the cache-task registry keyed by url: create, find, put and remove tasks, and move a
 * cache between directories. It also starts, stops and rolls back a preload of a url, and reports
 * its progress as a PreloadStat. Separately, it inspects an M3U8 playlist at a path for
 * completeness and total duration.
 */
package com.tencent.mtt.video.browser.export.wc;

public interface IWonderCacheTaskMgr {
    // the single in-flight preload of a url
    public static class PreloadStat {
        public String url;
        public int viodeType; // -1 unknown, 0 mp4, 1 m3u8
        public long startime, endtime, preloadSize;
        public boolean privateBrowsing, stoped, error;
        public IHttpDownloader downloader;
    }

    // cacheType 0 mp4, 1 m3u8, -1 probe the disk, other memory
    IWonderCacheTask createCacheTask(String url, String finalCacheFile, String cacheRootDir, int cacheType);

    IWonderCacheTask findWonderCacheTask(String url);

    void putCacheTask(String url, IWonderCacheTask task);

    void removeCacheTask(String url);

    void transferCache(String url, String oldDir, String newDir, long size);

    void preloadVideo(String url, String ua, boolean privateBrowsing);

    void rollbackPreDownload(String url);

    void stopPreloadVideo(String url);

    PreloadStat getPreloadStat(String url);

    void clear();

    // 1 = complete playlist
    int checkM3U8(String path);

    long getM3U8TotalDuration(String path);
}
