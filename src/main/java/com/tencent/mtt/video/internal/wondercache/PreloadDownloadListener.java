package com.tencent.mtt.video.internal.wondercache;

import com.tencent.mtt.video.browser.export.wc.IHttpDownloader;
import com.tencent.mtt.video.browser.export.wc.IWonderCacheTaskMgr.PreloadStat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Sniffs the preloaded URL. A body starting with #EXTM3U is an HLS playlist: it is downloaded
 * whole, stored where the m3u8 task finds it, and the real task starts with type 1. Anything else
 * starts the real task with type 0 at once, which stops this downloader.
 */
class PreloadDownloadListener implements IHttpDownloader.IHttpDownloaderListener {
    private static final String M3U8_HEAD = "#EXTM3U";
    final WonderCacheManager mgr;
    final PreloadStat stat;
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();

    PreloadDownloadListener(WonderCacheManager mgr, PreloadStat stat) {
        this.mgr = mgr;
        this.stat = stat;
    }

    /** 1: a playlist, 0: not one, -1: too few bytes to tell. */
    private int sniff() {
        byte[] b = data.toByteArray();
        int i = 0;
        if (b.length >= 3 && (b[0] & 0xff) == 0xef && (b[1] & 0xff) == 0xbb && (b[2] & 0xff) == 0xbf) {
            i = 3;
        }
        while (i < b.length && Character.isWhitespace(b[i])) {
            i++;
        }
        if (b.length - i < M3U8_HEAD.length()) {
            return -1;
        }
        return new String(b, i, M3U8_HEAD.length()).equals(M3U8_HEAD) ? 1 : 0;
    }

    @Override
    public void onConnected(IHttpDownloader downloader, long connectTime) {
    }

    @Override
    public int onDownloadProgress(IHttpDownloader downloader, byte[] buf, int offset, int length,
            long startPos) throws IOException {
        if (stat.stoped || downloader.getDownloadState() == IHttpDownloader.DownloaderState.STOPPED
                || data.size() > 4 * 1024 * 1024) {
            return -1;
        }
        data.write(buf, offset, length);
        if (sniff() == 0) {
            mgr.startRealCacheTask(stat, 0);
            return -1;
        }
        return length;
    }

    @Override
    public void onDownloadCompleted(IHttpDownloader downloader) {
        if (stat.stoped) {
            return;
        }
        if (sniff() != 1) {
            mgr.startRealCacheTask(stat, 0);
            return;
        }
        try {
            mgr.writeM3u8(stat.url, data.toByteArray());
            mgr.startRealCacheTask(stat, 1);
        } catch (IOException e) {
            CacheLog.error("WonderCacheManager", e);
            onError(downloader, 5, e.toString());
        }
    }

    @Override
    public void onError(IHttpDownloader downloader, int code, String msg) {
        CacheLog.debug("WonderCacheManager", "preload sniff error:" + code + ", " + msg);
        stat.error = true;
        stat.endtime = System.currentTimeMillis();
    }
}
