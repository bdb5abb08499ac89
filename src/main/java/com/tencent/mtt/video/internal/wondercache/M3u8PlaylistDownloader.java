/*
 * Fetches an HLS playlist for an M3u8WonderCacheTask and turns it into Segment records for that
 * task. startM3u8Download creates a downloader whose attach object is an in-memory buffer. A cache
 * checker may fill the buffer from a disk file named by the MD5 of the URL; otherwise
 * onDownloadProgress appends network bytes to it. onDownloadCompleted snapshots the buffer,
 * persists it through a temp file, and calls parseM3u8, which either restarts the download on a
 * chosen variant playlist or, for an ended list, hands the segments to the task and unlocks
 * read(). All listener callbacks lock the task object, as the cache checker does.
 */
package com.tencent.mtt.video.internal.wondercache;

import android.text.TextUtils;

import com.tencent.common.utils.FileUtils;
import com.tencent.common.utils.Md5Utils;
import com.tencent.mtt.video.browser.export.wc.IHttpDownloader;
import com.tencent.mtt.video.browser.export.wc.IWonderCacheTask;
import com.tencent.mtt.video.internal.wondercache.m3u8.M3u8Segment;
import com.tencent.mtt.video.internal.wondercache.m3u8.ParseException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class M3u8PlaylistDownloader implements IHttpDownloader.IHttpDownloaderListener
{
    M3u8WonderCacheTask task;
    IHttpDownloader downloader;

    /**
     * Read directly by M3u8CacheChecker to locate the cached playlist file.
     */
    String cachePath;
    /**
     * Follows url only when a variant playlist is chosen in parseM3u8; a redirect handled in
     * onConnected changes url but keeps this name.
     */
    String m3u8FileName;
    private URI url;
    /**
     * Gate for read(): stays false until an ended playlist has been parsed, and is reset by cancel
     * and clearCache.
     */
    private boolean parsed;
    /**
     * One fixed temp name per cache directory, written and then renamed in onDownloadCompleted.
     */
    private String tempFileName = "temp.m3u8";

    public M3u8PlaylistDownloader(M3u8WonderCacheTask task, URI uri, String cachePath)
    {
        this.task = task;
        this.url = uri;

        this.cachePath = cachePath;

        this.m3u8FileName = Md5Utils.getMD5(this.url.toString()) + ".m3u8";
        this.parsed = false;

        // Removes a temp file left behind by an earlier run in the same directory.
        deleteTempFile();
    }

    public void cancel()
    {
        CacheLog.debug("M3U8WonderCacheTask", "cancel");
        if (downloader != null) {
            downloader.stop();
            downloader = null;
        }

        // Cancel rewinds and re-locks reading but keeps m3u8Bytes and the cached file, so a later
        // startM3u8Download can be served by the cache checker.
        readOffset = 0;
        parsed = false;

    }

    public void resetCache()
    {
        CacheLog.debug("M3U8WonderCacheTask", "resetCache");

        // Only rewinds, so the same parsed playlist can be read again from its first byte.
        readOffset = 0;
    }

    public void clearCache() {
        CacheLog.debug("M3U8WonderCacheTask", "clear m3u8 Cache");
        readOffset = 0;
        parsed = false;

        m3u8Bytes = null;
        if (downloader != null) {
            downloader.stop();
            downloader = null;
        }

        CacheLog.debug("M3U8WonderCacheTask", "mCachePath=" + cachePath + ";mM3u8FileName=" + m3u8FileName);
        File file = new File(cachePath, m3u8FileName);
        if (file.exists()) {
            CacheLog.debug("M3U8WonderCacheTask", "delete m3u8File");
            file.delete();
        }

        // Relative path, resolved against the process working directory rather than cachePath.
        File f = new File(m3u8FileName);
        if (f.exists())
            f.delete();
    }

    private void deleteTempFile()
    {
        File file = new File(cachePath, tempFileName);
        if (file.exists())
            file.delete();
    }

    public void startM3u8Download()
    {
        CacheLog.debug("M3U8WonderCacheTask", "startDownloadM3U8 url:" + url);
        deleteTempFile();

        String key = url.toString();
        downloader = task.context.createDownloader(key, 0L, -1L);
        // User agent and private-browsing flag are applied only when the task has a master.
        if (task.master != null)  {
            downloader.setUa(task.master.getUA());
            downloader.setPrivateBrowsing(task.master.getPrivateBrowsing(task.url));
        }

        // Starts at 100 KB and grows; onDownloadProgress stops accepting data once it holds more
        // than 4194304 bytes.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(100 * 1024);
        // Must be attached before startDownload, because both the cache checker and
        // onDownloadProgress cast the attach object to ByteArrayOutputStream.
        downloader.setAttachObject(bos);
        downloader.setDownloaderCacheChecker(new M3u8CacheChecker(this, key));
        downloader.setListener(this);
        downloader.startDownload();
    }

    private byte[] m3u8Bytes;
    private int readOffset;

    /**
     * Returns 0 until parsed, -1 once every byte has been consumed, and otherwise copies
     * min(count, remaining). Example: with 1000 bytes and readOffset 900, a request for 256 copies
     * 100 and returns 100, and the next call returns -1.
     */
    public int read(byte[] bs, int offset, int count)
    {
        if (!parsed) {
            return 0;
        }

        int retlen = m3u8Bytes.length - readOffset;
        if (retlen == 0) {
            return -1;
        }

        if (retlen < count) {
            count = retlen;
        }

        System.arraycopy(m3u8Bytes, readOffset, bs, offset, count);
        readOffset += count;
        return count;
    }

    /**
     * Has three outcomes: a master playlist triggers a new download of one variant, an ended media
     * playlist is stored on the task, and anything else fails the task with code 11.
     */
    private void parseM3u8(InputStream is) throws IOException, ParseException
    {
        CacheLog.debug("M3U8WonderCacheTask", "begin parseM3U8");
        com.tencent.mtt.video.internal.wondercache.m3u8.M3u8Parser parser = com.tencent.mtt.video.internal.wondercache.m3u8.M3u8Parser.parse(is);

        List<M3u8Segment> segments = parser.getSegments();
        if ((segments == null) || (segments.isEmpty()))
        {
            CacheLog.debug("M3U8WonderCacheTask", "parseM3U8 error, no element found");
            task.setState(IWonderCacheTask.TaskState.State_Failed);
            task.notifyError(11, "");
            return;
        }

        M3u8Segment seg = segments.get(0);
        // A positive bandwidth on the first entry marks a master playlist whose entries point to
        // other playlists rather than to media segments.
        if ((seg.streamInfo != null) && (seg.streamInfo.bandwidth > 0))
        {
            CacheLog.debug("M3U8WonderCacheTask", "处理嵌套m3u8");
            int index = 0;
            M3u8Segment subSegment = com.tencent.mtt.video.internal.wondercache.m3u8.M3u8Parser.selectSubPlaylist(segments, index);

            if ((subSegment != null) && (subSegment.streamInfo != null))
            {
                CacheLog.debug("M3U8WonderCacheTask", "选择的子m3u8的bandwidth=" + subSegment.streamInfo.bandwidth);
                URI uri = url.resolve(subSegment.uri);
                CacheLog.debug("M3U8WonderCacheTask", "选择的子m3u8的URI=" + uri);
                this.task.uri = uri;
                this.url = uri;
                this.m3u8FileName = Md5Utils.getMD5(this.url.toString())+".m3u8";

                CacheLog.debug("M3U8WonderCacheTask", "redownloader m3u8:" + this.url);
                // Starts a fresh downloader and cache checker for the variant; its completion
                // comes back through onDownloadCompleted and parses again.
                startM3u8Download();
                return;
            }

            CacheLog.debug("M3U8WonderCacheTask", "没有选择到有效的子m3u8");
            task.setState(IWonderCacheTask.TaskState.State_Failed);
            task.notifyError(11, "");
            return;
        }

        // Only a playlist with an end marker is accepted, so an open-ended list fails the task
        // here.
        if (parser.endList)
        {
            ArrayList<Segment> segmentInfo = parseSegments(this.cachePath, this.tempFileName, parser);
            this.task.setM3u8Segment(parser, segmentInfo);
            this.parsed = true;

            CacheLog.debug("M3U8WonderCacheTask", "parseM3U8 done");
            return;
        }

        task.setState(IWonderCacheTask.TaskState.State_Failed);
        task.notifyError(11, "");
    }

    /**
     * Builds one Segment per playlist entry, numbered from 0 in playlist order, with each file
     * named "<index>.ts" under cacheFileDir and status STATUS_IDLE.
     */
    public ArrayList<Segment> parseSegments(String cacheFileDir, String cacheFileName, com.tencent.mtt.video.internal.wondercache.m3u8.M3u8Parser parser)
    {
        CacheLog.debug("M3U8WonderCacheTask", "parseM3U8Segments:" + this.url);

        List<M3u8Segment> segments = parser.getSegments();
        String urlStr = this.url.toString();
        int pos = urlStr.indexOf("://");
        if (pos > 0) {
            pos = urlStr.indexOf("/", pos + 3);
            urlStr = pos > 0 ? urlStr.substring(0, pos + 1) : urlStr.trim();
        }
        else {
            urlStr = urlStr.trim();
        }

        ArrayList result = new ArrayList();
        int index = 0;
        for (M3u8Segment segment : segments) {
            Segment curSegment = new Segment();
            curSegment.isMemoryCache = (this.task.isUseFileCache() ^ true);
            String localUrl = segment.uri;
            if (localUrl.startsWith("file:/"))
            {
                String file = "file:/";
                if (localUrl.startsWith("file:///"))
                    file = "file:///";
                localUrl = localUrl.substring(file.length());
                localUrl = urlStr + localUrl;
            }
            curSegment.url = localUrl;
            curSegment.duration = segment.duration;
            // A blank or missing title leaves tag unset; otherwise it is stored trimmed.
            if ((segment.title != null) && (!segment.title.trim().equals(""))) {
                curSegment.tag = segment.title.trim();
            }

            curSegment.index = index;
            curSegment.fileName = (index + ".ts");
            curSegment.cacheDir = cacheFileDir;
            curSegment.status = Segment.STATUS_IDLE;
            curSegment.isMemoryCache = false;
            curSegment.priority = 0;

            result.add(curSegment);
            index++;
        }

        CacheLog.debug("M3U8WonderCacheTask", "parseM3U8Segments end: segment size:" + result.size());
        return result;
    }

    @Override
    public void onError(IHttpDownloader downloader, int error, String errmsg) {
        CacheLog.debug("M3U8WonderCacheTask", "m3u8 file downloader error:" + error + ", msg=" + errmsg + ", cacheFile:" + cachePath);

        synchronized (task) {
            // Errors reported after the downloader has already been stopped (by cancel, clearCache
            // or a rejected chunk) do not fail the task.
            if (downloader.getDownloadState() != IHttpDownloader.DownloaderState.STOPPED) {
                downloader.stop();
                task.setState(IWonderCacheTask.TaskState.State_Failed);
                task.notifyError(error, errmsg);
            }
        }
    }

    @Override
    public int onDownloadProgress(IHttpDownloader downloader, byte[] bs, int offset, int length,
            long receivedPackets) throws IOException
    {
        synchronized (task) {
            if (downloader.getDownloadState() == IHttpDownloader.DownloaderState.STOPPED) {
                return -1;
            }

            ByteArrayOutputStream bos = (ByteArrayOutputStream)downloader.getAttachObject();
            // Checked before writing, so the buffer can exceed 4194304 bytes by at most one chunk
            // before -1 refuses further data.
            if (bos.size() > 4194304) { //超过4M
                return -1;
            }

            bos.write(bs, offset, length);
        }

        return length;
    }

    @Override
    public void onDownloadCompleted(IHttpDownloader downloader) {

        CacheLog.debug("M3U8WonderCacheTask", "M3U8FileDownloadListener onDownloadCompleted:" + url);
        synchronized (task)
        {
            ByteArrayOutputStream bos = (ByteArrayOutputStream)downloader.getAttachObject();
            // The snapshot is taken before any disk work, so parsing always uses the in-memory
            // bytes, not the file.
            m3u8Bytes = bos.toByteArray();

            File destFile = new File(cachePath, m3u8FileName);
            // When the cache file already exists (as it does when the checker served the data) it
            // is left as it is; otherwise the bytes go to the temp file first and are renamed into
            // place.
            if (!destFile.exists()) {
                File file = new File(cachePath, tempFileName);
                if (file.exists()) {
                    file.delete();
                }

                // write to a temp file first, then rename it to the final cache file
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(file);
                    fos.write(m3u8Bytes);
                    fos.flush();
                    file.renameTo(destFile);
                }
                catch (Exception e) {
                    CacheLog.error("M3U8WonderCacheTask", e);
                }
                finally {
                    FileUtils.closeQuietly(fos);
                }

            }
            try
            {
                parseM3u8(new ByteArrayInputStream(m3u8Bytes));
            }
            catch (IOException e) {
                CacheLog.error("M3U8WonderCacheTask", e);

                task.setState(IWonderCacheTask.TaskState.State_Failed);
                task.notifyError(5, "");
            }
            catch (ParseException | IllegalArgumentException e)
            {
                CacheLog.error("M3U8WonderCacheTask", e);
                task.setState(IWonderCacheTask.TaskState.State_Failed);
                task.notifyError(11, "");
            }
        }
    }

    @Override
    public void onConnected(IHttpDownloader downloader, long connectTime)
    {
        synchronized (task)
        {
            // Recorded for every connection, including the -2 case that skips the state and
            // redirect handling below.
            task.latestConnectTime = connectTime;

            if (connectTime != -2)
            {
                task.setState(IWonderCacheTask.TaskState.State_Downloading);

                task.setHttpStatus(downloader.getHttpCode());

                task.jumpUrl = downloader.getJumpUrl();
                // A jump URL that differs from the task's URL replaces both this.url and task.uri,
                // so later variant URIs resolve against the redirected location.
                if ((!TextUtils.isEmpty(task.jumpUrl)) && (!task.url.equals(task.jumpUrl))) {
                    try {
                        // URI.create throws IllegalArgumentException on illegal characters, so a
                        // second attempt is made with the URL percent-encoded by encodeUrl.
                        this.task.uri = (this.url = URI.create(task.jumpUrl));
                    }
                    catch (IllegalArgumentException e) {
                        try {
                            this.task.uri = (this.url = URI.create(encodeUrl(task.jumpUrl)));
                        }
                        catch (Exception e2) {
                            CacheLog.error("M3U8WonderCacheTask", e2);
                            // If the encoded form also fails, the task is marked failed, but
                            // notifyInfo below still runs.
                            this.url = URI.create("wrong_url");
                            task.setState(IWonderCacheTask.TaskState.State_Failed);
                        }
                    }
                }

                task.notifyInfo();
            }
        }
    }

    /**
     * Keeps ASCII letters, digits and ":/=?&%.". Every other char goes through URLEncoder as
     * UTF-8: "a b" becomes "a%20b" and "中" becomes "%E4%B8%AD". '%' is kept, so existing escapes
     * pass through unchanged.
     */
    public static String encodeUrl(String url) {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < url.length(); i++) {
            char tmp_c = url.charAt(i);
            if (((tmp_c >= '0') && (tmp_c <= '9')) || ((tmp_c >= 'a') && (tmp_c <= 'z')) || ((tmp_c >= 'A') && (tmp_c <= 'Z')) || (":/=?&%.".indexOf(tmp_c) >= 0)) {
                result.append(tmp_c);
            }
            else {
                try {
                    // URLEncoder does form encoding, in which a space becomes "+", so "+" is
                    // rewritten to "%20" to keep the value valid in a URL path.
                    result.append(URLEncoder.encode("" + tmp_c, "utf-8").replace("+", "%20"));
                }
                catch (UnsupportedEncodingException e) {
                    result.append(tmp_c);
                }
            }
        }
        return result.toString();
    }
}
