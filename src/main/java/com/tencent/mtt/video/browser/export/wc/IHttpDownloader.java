/*
 * Describes an HTTP download that reports through its listener: onConnected with the connect time,
 * onDownloadProgress for each chunk of data, then onDownloadCompleted or onError. getDownloadState
 * reports the stages from BEGIN_START to STOPPED. Setters configure the user agent, cookie,
 * private browsing and a cache checker, and startDownload and stop begin and end the transfer.
 */
package com.tencent.mtt.video.browser.export.wc;

import java.io.IOException;

public interface IHttpDownloader {
    enum DownloaderState { BEGIN_START, CONNECTED, DOWNLOAD_ERROR, DOWNLOAED, STOPPED }

    interface IHttpDownloaderListener {
        // elapsed ms, or -2 when the connection failed
        void onConnected(IHttpDownloader downloader, long connectTime);

        // returns the bytes taken; < 0 stops the download
        int onDownloadProgress(IHttpDownloader downloader, byte[] buf, int offset, int length, long startPos) throws IOException;

        void onDownloadCompleted(IHttpDownloader downloader);

        void onError(IHttpDownloader downloader, int code, String msg);
    }

    interface IDownloaderCacheChecker {
        boolean checkCached();
    }

    void setListener(IHttpDownloaderListener listener);

    void setUa(String ua);

    void setCookie(String cookie);

    void setPrivateBrowsing(boolean privateBrowsing);

    void startDownload();

    void stop();

    DownloaderState getDownloadState();

    int getHttpCode();

    long getConentLength();

    long getFileContentLength();

    String getHttpHeader(String key);

    String getJumpUrl();

    boolean isFileCached();

    /**
     * Holds any caller value alongside the downloader, to be read back with getAttachObject.
     */
    Object getAttachObject();

    void setAttachObject(Object obj);

    void setDownloaderCacheChecker(IDownloaderCacheChecker checker);
}
