/*
 * Lets the downloader serve a playlist from disk. If the owner's cache directory holds a non-empty
 * file under the owner's current playlist name, its bytes are copied into the same
 * ByteArrayOutputStream the downloader carries as its attach object. The owner then reads them
 * exactly as it reads bytes arriving from the network.
 */
package com.tencent.mtt.video.internal.wondercache;

import com.tencent.common.utils.FileUtils;
import com.tencent.mtt.video.browser.export.wc.IHttpDownloader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

class M3u8CacheChecker
    implements IHttpDownloader.IDownloaderCacheChecker
{
    final M3u8PlaylistDownloader owner;
    final String url; //for debug
    M3u8CacheChecker(M3u8PlaylistDownloader owner, String url) {
        this.owner = owner;
        this.url = url;
    }

    @Override
    public boolean checkCached() {
        //需要从缓存中获取整个文件
        synchronized (owner.task)
        {
            // Runs under the owner's task monitor, the same lock the owner's listener callbacks
            // hold, so cached and streamed bytes are never appended to this buffer at the same
            // time.
            ByteArrayOutputStream data = (ByteArrayOutputStream)owner.downloader.getAttachObject();

            File file = new File(owner.cachePath, owner.m3u8FileName);
            boolean cached = (file.exists()) && (file.length() > 0);
            if (cached)
            {
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(file);
                    byte[] buff = new byte[1024];

                    int len = 0;
                    len = fis.read(buff);
                    while (len > 0) {
                        data.write(buff, 0, len);
                        len = fis.read(buff);
                    }

                    CacheLog.debug("M3U8WonderCacheTask", "m3u8 file[" + file.getAbsolutePath() + "] is cached for url:" + url);

                    return true;
                } catch (IOException e) {
                } finally {
                    FileUtils.closeQuietly(fis);
                }
            }

            // Reached for a missing or empty file and after any IOException; bytes copied before
            // the failure stay in the buffer.
            return false;
        }
    }
}
