package com.tencent.mtt.video.internal.wondercache;

import com.tencent.mtt.video.browser.export.wc.IHttpDownloader;

/**
 * The downloader's thread. When the downloader's cache checker reports the data as already cached,
 * completion is reported at once (no onConnected); otherwise the download runs.
 */
class DownloaderThread extends Thread {
    final VideoCacheDownloader downloader;

    DownloaderThread(VideoCacheDownloader downloader) {
        this.downloader = downloader;
    }

    @Override
    public void run() {
        VideoCacheDownloader d = downloader;
        if (!d.stopped && d.isCached()) {
            d.fileCached = true;
            d.downloadState = IHttpDownloader.DownloaderState.DOWNLOAED;
            IHttpDownloader.IHttpDownloaderListener l = d.listener;
            if (l != null) {
                l.onDownloadCompleted(d);
            }
            d.closeRequester();
            return;
        }
        d.doDownload();
    }
}
