/*
 * Caches one HTTP video resource as a circular chain of byte-range segments, each backed by a
 * region of a file under the cache directory or by memory. Each segment is fetched by its own
 * IHttpDownloader, whose callbacks (onConnected, onDownloadProgress, onDownloadCompleted, onError)
 * write data into the segment and update its state, size and the task's total. onMasterChanged
 * chooses which segments to download: up to three at once when parallel download is supported and
 * the length is known, otherwise only the segment being read or the next uncached one. fillBuffer
 * reads from currentSegment and moves along the chain, while seekTo finds the segment that holds a
 * position or splits one there. The layout is saved to config.dat and restored in the constructor,
 * and a separate merge thread shares the task lock with the playback and download callbacks while
 * it joins adjacent cached file segments and renames the head file to its final name.
 */
package com.tencent.mtt.video.internal.wondercache;

import com.tencent.common.utils.FileUtils;
import com.tencent.mtt.video.browser.export.wc.IHttpDownloader;
import com.tencent.mtt.video.browser.export.wc.IQQBrowserContext;
import com.tencent.mtt.video.browser.export.wc.IWonderCacheTask;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class Mp4WonderCacheTask extends WonderCacheTaskBase implements IHttpDownloader.IHttpDownloaderListener {
    private static final String TAG = "WonderCacheTaskBase";

    // the segments form a circular singly linked list.
    ByteRangeSegment headSegment;

    /**
     * Segment that fillBuffer reads from; it stays null until seekTo or onMasterChanged picks one,
     * and its readPos is relative to its own offset, as getReadPos shows.
     */
    private ByteRangeSegment currentSegment;

    /**
     * Byte bounds on the data buffered ahead of the read position, set by setVideoRate; while
     * either is -1, checkBufferSize does nothing.
     */
    private long minBufferSize = -1;
    private long maxBufferSize = -1;

    /**
     * Created at most once by startMergeThread, which only creates a thread while this field is
     * null.
     */
    Thread mergeThread;
    Thread createFileThread;
    /**
     * Set by createFile while the file-creation thread runs; fillBuffer returns 0 while it is
     * true, and pause and stop clear it.
     */
    boolean creatingFile = false;

    /**
     * Starts as the cached bytes of the file segments restored at construction and grows only in
     * onDownloadProgress while the file cache is in use.
     */
    private long downloadedSize;
    /**
     * Limits progress notifications from onDownloadProgress to one per second.
     */
    private long lastProgressTime;
    private long lastProgressSize;

    /**
     * Set by checkBufferSize so that fillBuffer and onDownloadProgress run that check at most once
     * per second.
     */
    private long lastBufferCheckTime;
    /**
     * Limits the config saves in onDownloadProgress to one per five seconds.
     */
    private long lastConfigSaveTime = 0;

    /**
     * Restores the saved layout first, and if nothing was restored starts a single segment at
     * offset 0 whose size of Integer.MAX_VALUE stands for an unknown length. The task begins
     * paused, so no download runs until start or resume.
     */
    public Mp4WonderCacheTask(IQQBrowserContext context, String url, String finalCacheFile, String cacheRootDir) {
        super(context, url, finalCacheFile, cacheRootDir);

        CacheLog.debug(TAG, "New  dirName:" + cacheDir + ", url:" + url + ", fileName:" + finalCacheFile
                + ", filePath:" + cacheRootDir);

        loadConfig();

        // loadConfig leaves headSegment null when there is no usable config or no segment file
        // still exists.
        if (this.headSegment == null) {
            if (isUseFileCache()) {
                File segFile = new File(this.cacheFile, "0.seg");
                headSegment = new FileSegment(url, 0, Integer.MAX_VALUE, segFile);
            } else {
                headSegment = new MemorySegment(url, 0, Integer.MAX_VALUE);
            }

            // A single segment links to itself, so a walk from the head ends after one step.
            headSegment.next = headSegment;
        }
        setState(TaskState.State_Pause);

        // Only file segments count here, so a task that restored nothing starts at 0 bytes.
        this.downloadedSize = sumCachedSize();
        printSegments();
    }

    /**
     * Rebuilds the segment chain from config.dat. It returns true whenever the file loads with a
     * version header, even if no segment file still exists; in that case headSegment stays null
     * and the constructor builds a default chain.
     */
    protected boolean loadConfig() {
        boolean ret = false;
        File mp4ConfigFile = new File(cacheDir, "config.dat");

        WonderCacheTaskConfig mp4Config = new WonderCacheTaskConfig();

        if (mp4Config.loadConfig(mp4ConfigFile) && mp4Config.hasVersionHeader) {
            this.contentLength = mp4Config.totalSize;
            this.segmentCount = mp4Config.segmentCount;
            this.downloadedSegments = mp4Config.downloadedSegments;
            this.costTime = mp4Config.costTime;

            List<ByteRangeSegment> segList = new ArrayList<ByteRangeSegment>();

            for (WonderCacheTaskConfig.TaskSegment taskSegment : mp4Config.segments) {
                File file = new File(this.cacheFile, taskSegment.segName);

                // A segment whose file has been deleted is left out, and the gap it leaves is
                // absorbed by the size of the segment before it.
                if (file.exists()) {
                    FileSegment fileSegment = new FileSegment(url,
                            taskSegment.videoOffset, Integer.MAX_VALUE, file);

                    fileSegment.cachedSize = taskSegment.segLength;
                    fileSegment.fileOffset = taskSegment.fileOffset;

                    segList.add(fileSegment);
                }
            }

            if (segList.isEmpty()) {
                ret = true;
            } else {
                // The loop below takes each segment's size from the next segment's offset, so it
                // relies on this order being ascending video offset.
                Collections.sort(segList);

                // 保证从0开始
                if (segList.get(0).offset != 0) {
                    ByteRangeSegment segment;

                    if (isUseFileCache()) {
                        File segFile = new File(this.cacheFile, "0.seg");
                        segment = new FileSegment(url, 0, Integer.MAX_VALUE, segFile);
                    } else {
                        segment = new MemorySegment(url, 0, Integer.MAX_VALUE);
                    }

                    // The new first segment is empty and covers the gap up to the first restored
                    // offset; for example, with restored segments at 1,000,000 and 5,000,000 it
                    // gets size 1,000,000 in the loop below.
                    segList.add(0, segment);
                }

                // A lone segment keeps its Integer.MAX_VALUE size and state here; start later
                // resizes it through updateSegmentLengths once contentLength is known.
                if (segList.size() == 1) {
                    headSegment = segList.get(0);
                    headSegment.next = headSegment;
                    ret = true;
                } else {
                    for (int i = 0; i < segList.size() - 1; i++) {
                        ByteRangeSegment segment = segList.get(i);
                        ByteRangeSegment nextSegment = segList.get(i + 1);
                        // The size is the gap to the next segment, and cached data past it is
                        // clipped: a segment at 0 with 1,200,000 bytes cached and the next at
                        // 1,000,000 becomes size 1,000,000, cachedSize 1,000,000, CACHED.
                        segment.size = nextSegment.offset - segment.offset;

                        if (segment.size <= segment.cachedSize) {
                            segment.cachedSize = segment.size;
                            segment.state = ByteRangeSegment.SegmentState.CACHED;
                        } else {
                            segment.state = ByteRangeSegment.SegmentState.NOT_DOWNLOAD;
                        }

                        segment.next = nextSegment;
                    }

                    ByteRangeSegment head = segList.get(0);
                    ByteRangeSegment segment = segList.get(segList.size() - 1);

                    // The last segment runs to the saved total length, or takes the unknown-size
                    // sentinel when no length was saved.
                    if (contentLength > 0) {
                        segment.size = contentLength - segment.offset;
                    } else {
                        segment.size = Integer.MAX_VALUE;
                    }

                    // The last segment is marked NOT_DOWNLOAD even if fully cached;
                    // updateSegmentLengths can later mark it CACHED.
                    segment.state = ByteRangeSegment.SegmentState.NOT_DOWNLOAD;
                    segment.next = head;

                    headSegment = head;
                    ret = true;
                }
            }
        }
        return ret;
    }

    @Override
    protected boolean saveConfig() {
        if (!isUseFileCache()) {
            return false;
        }

        updateCostTime();

        WonderCacheTaskConfig newConfig = createConfig();

        ByteRangeSegment t = headSegment;
        do {
            if (t instanceof FileSegment) {
                FileSegment seg = (FileSegment)t;
                WonderCacheTaskConfig.TaskSegment taskSegment = new WonderCacheTaskConfig.TaskSegment();
                taskSegment.segName = seg.file.getName();
                taskSegment.fileOffset = seg.fileOffset;
                taskSegment.videoOffset = seg.offset;
                taskSegment.segLength = seg.cachedSize;
                newConfig.segments.add(taskSegment);
            }
            t = t.next;
        } while (t != headSegment);

        CacheLog.debug(TAG, "writeConfigFile costTime =" + costTime / 1000 + "s" );

        File mp4ConfigFile = new File(cacheDir, "config.dat");
        // cacheFile is the directory that holds the .seg files, as the constructor's new
        // File(cacheFile, "0.seg") shows.
        if (cacheFile.exists()) {
            return newConfig.saveConfig(mp4ConfigFile);
        }
        return false;
    }

    @Override
    public int getVideoType() {
        return 0;
    }

    @Override
    public boolean canStartDownload() {
        if (headSegment != null) {
            ByteRangeSegment t = headSegment;
            do {
                if (t.state == ByteRangeSegment.SegmentState.DOWNLOADING) {
                    return true;
                }
                t = t.next;
            } while (t != headSegment);
        }
        return false;
    }

    @Override
    public void setVideoRate(int videoSize) {
        // Integer division means a videoSize below 8 gives byteRate 0: both bounds then become 0,
        // max is raised to 30 and min falls below 15, so it is set to 15.
        int byteRate = videoSize / 8;

        minBufferSize = context.getVideoBuffMinSize() * byteRate;
        maxBufferSize = context.getVideoBuffMaxSize() * byteRate;


        if (minBufferSize <= 0) {
            minBufferSize = 30 * byteRate;
        }

        if (maxBufferSize <= 0) {
            maxBufferSize = 60 * byteRate;
        }

        if (maxBufferSize < 30) {
            maxBufferSize = 30;
        }
        // For example, with videoSize 800,000, byteRate is 100,000 and the defaults give min
        // 3,000,000 and max 6,000,000; min equals max/2, so it stays at 3,000,000.
        if (minBufferSize >= (maxBufferSize / 2)) {
            minBufferSize = maxBufferSize / 2;
        }

        if (minBufferSize < 15) {
            minBufferSize = maxBufferSize / 2;
        }

        CacheLog.debug(TAG, "setVideoRate:" + videoSize + ", buffer range:" + (minBufferSize / 1024)
                + "-" + (maxBufferSize / 1024));
        // Applies the new bounds at once rather than waiting for the next read or download
        // callback.
        checkBufferSize();
    }

    @Override
    public  synchronized boolean start() {
        boolean bSuccess = super.start();
        CacheLog.debug(TAG, "Mp4CacheCacheTask, start:" + url + ", ret:" + bSuccess);

        // Without a file cache, progress and error code 2 are reported even when the start
        // succeeds.
        if (!isUseFileCache()) {
            notifyProgress(0, downloadedSize, 0);
            notifyError(2, "");
        }

        if (bSuccess) {
            if (contentLength > 0) {
                updateSegmentLengths(contentLength);
                notifyProgress(getProgress(), getDownloadedSize(), getBufferedPercent());
            }

            if (master.supportParallelDownload()) {
                onMasterChanged();
            } else {
                seekTo(0);
            }

            startMergeThread();

            bSuccess = true;
        }

        return bSuccess;
    }

    @Override
    public synchronized long seek(int segmentIndex, long position, int whence) {
        CacheLog.debug(TAG, "seek: segNum=" + segmentIndex + ", segPos=" + position);

        return seekTo(position);
    }

    @Override
    public synchronized void pause(boolean networkChanged) {
        creatingFile = false;
        if (createFileThread != null) {
            createFileThread.interrupt();
            createFileThread = null;
        }
        CacheLog.debug(TAG, "pause:" + networkChanged);
        super.pause(networkChanged);
        stopAllDownloaders();

        saveConfig();
    }

    @Override
    public synchronized void resume(boolean networkChanged) {
        CacheLog.debug(TAG, "resume:" + networkChanged);
        super.resume(networkChanged);
        startTime = System.currentTimeMillis();
        onMasterChanged();
    }

    @Override
    public synchronized void resetState(boolean restart) {
        if (getState() != TaskState.State_Downloading) {
            return;
        }

        ByteRangeSegment t = headSegment;
        do {
            if (t.state == ByteRangeSegment.SegmentState.ERROR) {
                t.state = ByteRangeSegment.SegmentState.NOT_DOWNLOAD;
            }
            t = t.next;
        } while (t != headSegment);

        if (restart) {
            onMasterChanged();
        }
    }

    @Override
    public long getRemainingSize() {
        if (this.contentLength > 0) {
            return this.contentLength - downloadedSize;
        }

        return -1;
    }

    @Override
    public synchronized boolean isComplete() {
        return (downloadedSize >= contentLength);
    }

    @Override
    public synchronized int fillBuffer(byte[] buffer, int offset, int size) {
        int ret = 0;

        // Returning 0 means no data yet. The caller reads again while the file is being created or
        // the length is unknown, unless the download has failed.
        if (creatingFile) {
            return 0;
        }

        // With the length unknown no read is tried, and an ERROR on the current segment is turned
        // into -2 so the caller stops retrying.
        if (contentLength < 0)
            return currentSegment.state == ByteRangeSegment.SegmentState.ERROR ? -2 : 0;

        ret = currentSegment.read(buffer, offset, size);
        // The segment returns 0 when it has no data yet at the read position; a NOT_DOWNLOAD
        // segment is started here so that the retry can find data.
        if (ret == 0) {
            if (currentSegment.state == ByteRangeSegment.SegmentState.ERROR) {
                ret = -2;
            } else if (currentSegment.state == ByteRangeSegment.SegmentState.NOT_DOWNLOAD) {
                startDownload(currentSegment);
            }
        } else if (ret == -1) {
            // Only the segment whose next is the head ends the stream; any other segment end is a
            // switch.
            if (currentSegment.next == headSegment) {
                CacheLog.debug(TAG, "read end, current" + currentSegment);
                ret = -1;
            } else {
                CacheLog.debug(TAG, "switch segment:" + currentSegment);
                ret = 0;

                // The old segment is released, and the next one is read from its start while 0
                // asks the caller to read again.
                currentSegment.release();
                currentSegment = currentSegment.next;
                currentSegment.seekTo(currentSegment.offset);

                CacheLog.debug(TAG, "read nextsegment:" + currentSegment);

                // A next segment that is neither cached nor downloading, for example one left in
                // ERROR or NOT_DOWNLOAD, makes onMasterChanged rearrange the downloads.
                if (currentSegment.state != ByteRangeSegment.SegmentState.CACHED
                        && currentSegment.state != ByteRangeSegment.SegmentState.DOWNLOADING) {
                    onMasterChanged();
                }
            }
        } else if (ret == -2) {
            CacheLog.debug(TAG, "read segment error");
            ret = -2;
        } else {
            // only if read successfully.
            if (System.currentTimeMillis() - lastBufferCheckTime > 1000) {
                checkBufferSize();
            }
        }

        return ret;
    }

    @Override
    public synchronized void stop() {

        CacheLog.debug(TAG, "stop task:" + url);

        setState(TaskState.State_Stop);

        creatingFile = false;
        if (createFileThread != null) {
            createFileThread.interrupt();
            createFileThread = null;
        }

        if (headSegment != null) {
            // stop and release every segment.
            ByteRangeSegment t = headSegment;
            do {
                t.stop();
                t.release();

                t = t.next;
            } while (t != headSegment);
        }

        saveConfig();
    }

    @Override
    public long getDownloadedSize() {
        return downloadedSize;
    }

    @Override
    public synchronized long getReadPos() {
        return currentSegment != null ? currentSegment.offset + currentSegment.readPos : -1;
    }

    /**
     * Walks forward from the current segment to the first segment that is not CACHED, or stops at
     * the last segment even if it is cached. Its offset plus cachedSize is the end of the
     * contiguous data available from the read position on.
     */
    public synchronized ByteRangeSegment findUncachedSegment() {
        if (currentSegment == null) {
            return null;
        }

        ByteRangeSegment segment = currentSegment;
        while (segment.next != headSegment) {
            if (segment.state != ByteRangeSegment.SegmentState.CACHED) {
                break;
            } else {
                segment = segment.next;
            }
        }

        return segment;
    }

    @Override
    public synchronized int getBufferedPercent() {
        int bufferedPercent = 0;

        if (this.contentLength > 0) {
            ByteRangeSegment segment = findUncachedSegment();
            if (segment != null) {
                // For example, an uncached segment at offset 4,000,000 with 1,000,000 bytes cached
                // and a length of 10,000,000 gives (5,000,000 × 100) / 10,000,000 = 50.
                bufferedPercent = (int) ((segment.offset + segment.cachedSize) * 100 / this.contentLength);
            }
        }

        return bufferedPercent;
    }

    @Override
    public int getProgress() {
        int progress = 0;

        if (this.contentLength > 0) {
            // For example, 2,500,000 downloaded of 10,000,000 gives 25; the result stays 0 while
            // the length is unknown.
            progress = (int) (downloadedSize * 100 / this.contentLength);
        }

        return progress;
    }

    @Override
    public void setFinalCacheFile(String fileName) {
        super.setFinalCacheFile(fileName);
        startMergeThread();
    }

    /**
     * Calls stop on every segment whose state is not NOT_DOWNLOAD, which includes CACHED and ERROR
     * segments, not only downloading ones.
     */
    private void stopAllDownloaders() {
        ByteRangeSegment t = headSegment;
        do {
            if (t.state != ByteRangeSegment.SegmentState.NOT_DOWNLOAD) {
                t.stop();
            }
            t = t.next;
        } while (t != headSegment);
    }

    @Override
    protected synchronized void onMasterChanged() {
        if (getState() == TaskState.State_Pause
                || getState() == TaskState.State_Pause_NETWORKCHANGED
                || getState() == TaskState.State_Stop) {
            CacheLog.debug(TAG, "Cache task paused or stop, to stop all downloader:" + getState());

            stopAllDownloaders();
            return;
        }

        // Only the current segment is fetched in memory mode, and only when it has not started, so
        // other downloads are stopped first.
        if (!isUseFileCache()) {
            if (currentSegment != null && currentSegment.state == ByteRangeSegment.SegmentState.NOT_DOWNLOAD) {
                stopAllDownloaders();
                startDownload(currentSegment);
            }

            return;
        }

        // The scan skips CACHED and ERROR segments, so a failed range waits for resetState before
        // it is tried again.
        if (master.supportParallelDownload() && contentLength > 0) {
            // collect the downloading and the not downloaded segments.
            List<ByteRangeSegment> downloadingSegments = new LinkedList<ByteRangeSegment>();
            List<ByteRangeSegment> notDownloadSegments = new LinkedList<ByteRangeSegment>();

            ByteRangeSegment s = headSegment;
            do {
                if (s.state == ByteRangeSegment.SegmentState.DOWNLOADING) {
                    downloadingSegments.add(s);
                } else if (s.state == ByteRangeSegment.SegmentState.NOT_DOWNLOAD) {
                    notDownloadSegments.add(s);
                }
                s = s.next;
            } while (s != headSegment);
            CacheLog.debug(TAG, "downloadingSegments:" + downloadingSegments.size() + ", notDownloadSegments:" + notDownloadSegments.size());

            // NOT_DOWNLOAD segments are started first, in chain order from the head; only when
            // none are left is a running download split.
            while (downloadingSegments.size() < 3) {
                if (notDownloadSegments.size() > 0) {
                    s = notDownloadSegments.remove(0);
                    startDownload(s);
                    downloadingSegments.add(s);
                } else {
                    // split one downloading segment for download.
                    ByteRangeSegment maxSegment = null;
                    for (ByteRangeSegment t : downloadingSegments) {
                        // Only segments with more than 2 × 1024 × 1024 bytes still to fetch may be
                        // split, and the loop ends when none qualifies, so fewer than three
                        // downloads can run.
                        if (t.size - t.cachedSize <= 2 * 1024 * 1024) {
                            continue;
                        }

                        if (maxSegment == null) {
                            maxSegment = t;
                        } else if (t.size - t.cachedSize > maxSegment.size - maxSegment.cachedSize) {
                            maxSegment = t;
                        }
                    }

                    if (maxSegment == null) {
                        break;
                    }

                    // This cast relies on the file cache being on, which the memory-mode return
                    // above makes sure of.
                    FileSegment oldSegment = (FileSegment)maxSegment;
                    // The split point is the midpoint of the part not yet fetched: offset 0, size
                    // 10,000,000 and cached 2,000,000 give position 6,000,000, so the old segment
                    // keeps 0 to 6,000,000 and the new one takes 4,000,000 bytes.
                    long position = maxSegment.offset + (maxSegment.size + maxSegment.cachedSize) / 2;
                    long newSegSize = oldSegment.size + oldSegment.offset - position;

                    FileSegment newSegment = new FileSegment(url, position, newSegSize, oldSegment.file);

                    // The new segment writes into the same file at the matching distance past the
                    // old one's file offset, which lets mergeSegment later join the two without
                    // copying.
                    newSegment.fileOffset = oldSegment.fileOffset + (position - oldSegment.offset);
                    newSegment.next = oldSegment.next;
                    oldSegment.next = newSegment;
                    oldSegment.size = position - oldSegment.offset;

                    CacheLog.debug(TAG, "adjustDownloader splitSegment:" + oldSegment);
                    CacheLog.debug(TAG, "adjustDownloader newSegment:" + newSegment);

                    startDownload(newSegment);
                    downloadingSegments.add(newSegment);
                }
            }
        } else {
            // While the current segment is downloading, every other active segment is stopped so
            // that only one download runs.
            if (currentSegment != null && currentSegment.state == ByteRangeSegment.SegmentState.DOWNLOADING) {
                ByteRangeSegment t = headSegment;
                do {
                    if (currentSegment != t) {
                        if (t.state != ByteRangeSegment.SegmentState.NOT_DOWNLOAD) {
                            t.stop();
                        }
                    }

                    t = t.next;
                } while (t != headSegment);
            } else {
                boolean allSegmentDownloaded = false;
                stopAllDownloaders();

                // With no current segment yet, reading starts at the head from position 0.
                if (currentSegment == null) {
                    currentSegment = headSegment;
                    currentSegment.readPos = 0;
                }

                // A fully cached current segment makes the search start after it and wrap through
                // the head, so the first uncached segment anywhere in the chain is fetched, even
                // one before the read position.
                if (currentSegment.state == ByteRangeSegment.SegmentState.CACHED) {
                    ByteRangeSegment s = currentSegment.next;
                    while (s != currentSegment) {
                        if (s.state != ByteRangeSegment.SegmentState.CACHED) {
                            startDownload(s);
                            break;
                        }
                        s = s.next;
                    }

                    if (s == currentSegment) {
                        allSegmentDownloaded = true;
                    }
                } else {
                    startDownload(currentSegment);
                }

                if (allSegmentDownloaded) {
                    CacheLog.debug(TAG, "adjustDownload allSegmentDownloaded=" + allSegmentDownloaded);
                }
            }
        }
    }

    // 0: success
    // -1: error
    public synchronized int seekTo(long position) {
        // Selects the segment whose range holds position and returns 0, or returns -1 without
        // changing anything when no segment holds it. A position at the segment's start or already
        // readable just moves the reader there. Otherwise a memory segment restarts its download
        // from the position, and a file segment is split so that a new segment begins exactly
        // there.
        int ret = 0;
        ByteRangeSegment segment = headSegment;
        while (!segment.containsOffset(position)) {
            segment = segment.next;
            if (segment == headSegment) {
                ret = -1;
                return ret;
            }
        }

        // The previous reading segment is released only when the read moves to a different
        // segment.
        if (currentSegment != null && currentSegment != segment) {
            currentSegment.release();
        }

        CacheLog.debug(TAG, "Seek position in " + segment + ", position=" + position);

        if (segment.offset == position || segment.isReadable(position)) {
            currentSegment = segment;
            currentSegment.seekTo(position);

            // check download
            if (segment.state == ByteRangeSegment.SegmentState.DOWNLOADING || segment.state == ByteRangeSegment.SegmentState.CACHED) {
                CacheLog.debug(TAG, "The segment is downloading or cached, nothing todo");
            } else {
                CacheLog.debug(TAG, "To download the " + segment);
                onMasterChanged();
            }
        } else {
            // A memory segment is reused from the new position instead of being split.
            if (segment.inMemory) {
                // Other downloads are stopped because memory mode downloads one segment at a time.
                stopAllDownloaders();

                int segRet = segment.seekTo(position);
                startDownload(segment);
                currentSegment = segment;
                CacheLog.debug(TAG, "seek memorycache:" + segment + ", ret=" + segRet);
            } else {
                CacheLog.debug(TAG, "splitSegment: position:" + position);

                // The new segment starts at position, so the download that onMasterChanged starts
                // for it requests data from the seek point.
                currentSegment = splitSegment(segment, position);
                printSegments();

                onMasterChanged();
            }
        }

        // Progress is reported only on a successful seek; the -1 path returns before this.
        notifyProgress(getProgress(), downloadedSize, getBufferedPercent());
        return ret;
    }

    /**
     * Needs headSegment to be set; the constructor calls it only after one has been built or
     * restored.
     */
    final long sumCachedSize() {
        long cachedSize = 0;
        ByteRangeSegment s = headSegment;

        do {
            // Memory segments are not counted.
            if (!s.inMemory) {
                cachedSize += s.cachedSize;
            }
            s = s.next;
        } while (s != headSegment);

        return cachedSize;
    }

    /**
     * Writes each segment and its next offset to the debug log, which shows the chain's order and
     * any gaps or overlaps.
     */
    private void printSegments() {
        ByteRangeSegment s = headSegment;
        int segCount = 0;
        CacheLog.debug(TAG, "Begin-----------------------------------------------------------");
        do {
            CacheLog.debug(TAG, s.toString() + ", next offset=" + s.next.offset);
            segCount++;
            s = s.next;
        } while (s != headSegment);
        CacheLog.debug(TAG, "Segmeng size=" + segCount + "--------------------------------------------------------End");
    }

    /**
     * Cuts segment at position and returns the segment that begins the new part, linked right
     * after it. A segment is marked CACHED when its cached data already reaches the cut, so the
     * cut makes its range complete.
     */
    public ByteRangeSegment splitSegment(ByteRangeSegment segment, long position) {
        assert !segment.inMemory;

        ByteRangeSegment newSegment;
        if (segment.cachedSize == 0 && !isUseFileCache()) {
            // just create a new segement, memory all the same.
            ByteRangeSegment s = headSegment;

            // Finds the predecessor by walking from the head; when segment is the head, this stops
            // at the last segment, which links back to it.
            while (s.next != segment) {
                s = s.next;
            }
            // This new segment covers the whole range of the old one rather than starting at
            // position, and the old segment is removed from the chain.
            newSegment = new MemorySegment(segment.tag, segment.offset, segment.size);
            s.next = newSegment;

            newSegment.next = segment.next;
            if (headSegment == segment) {
                headSegment = newSegment;
            }

            CacheLog.debug(TAG, "create a new SegmentCacheMemory:" + segment.offset);
            return newSegment;
        }

        FileSegment fileSeg = (FileSegment)segment;

        long newSegSize = segment.size + segment.offset - position;
        segment.size = position - segment.offset;
        if (segment.size <= segment.cachedSize) {
            segment.state = ByteRangeSegment.SegmentState.CACHED;
        }

        if (isUseFileCache()) {
            // The new part stays in the same file when its file offset lies at most 4 × 1024 ×
            // 1024 bytes past the file's current data. For a file of 3,000,000 bytes at file
            // offset 0, a cut at 5,000,000 stays in the file, but a cut at 9,000,000 gets a new
            // file named 9000000.seg.
            if (fileSeg.file.length() - fileSeg.fileOffset + (4 * 1024 * 1024) > position - fileSeg.offset) {
                newSegment = new FileSegment(url, position, newSegSize, fileSeg.file);

                FileSegment newfileSeg = (FileSegment)newSegment;
                // segment.size already holds the shortened length here, so the new file offset
                // equals the old file offset plus the distance from the old start to the cut.
                newfileSeg.fileOffset = fileSeg.fileOffset + segment.size;
                newfileSeg.cachedSize = 0;
                CacheLog.debug(TAG, "create a new segment:" + fileSeg.file + ", offset:" + newfileSeg.fileOffset);
            } else {
                File segFile = new File(cacheFile, position + ".seg");
                newSegment = new FileSegment(url, position, newSegSize, segFile);

                CacheLog.debug(TAG, "create a new segment file:" + segFile);
            }
        } else {
            newSegment = new MemorySegment(url, position, newSegSize);
        }

        newSegment.next = segment.next;
        segment.next = newSegment;

        CacheLog.debug(TAG, "splitSegment:" + segment);
        CacheLog.debug(TAG, "newSegment:" + newSegment);

        return newSegment;
    }

    public void startDownload(ByteRangeSegment segment) {
        if (getState() == TaskState.State_Pause
                || getState() == TaskState.State_Pause_NETWORKCHANGED
        ) {
            return;
        }

        assert segment.downloader == null;

        // The request starts at the first byte not yet cached, and endOffset carries the number of
        // bytes left, not an absolute end: offset 6,000,000, size 4,000,000 and cached 1,000,000
        // give 7,000,000 and 3,000,000.
        long startOffset = segment.offset + segment.cachedSize;
        long endOffset;
        // The unknown-size sentinel asks for everything to the end of the resource with -1.
        if (segment.size == Integer.MAX_VALUE) {
            endOffset = -1;
        } else {
            endOffset = segment.size - segment.cachedSize;
        }

        IHttpDownloader downloader = context.createDownloader(url, startOffset, endOffset);
        // The segment is attached so that every callback can find the range the data belongs to.
        downloader.setAttachObject(segment);
        downloader.setListener(this);
        downloader.setUa(master.getUA());
        downloader.setPrivateBrowsing(master.getPrivateBrowsing(url));

        // The state is set before the download starts so that callbacks and walks that run after
        // the start already see DOWNLOADING.
        segment.state = ByteRangeSegment.SegmentState.DOWNLOADING;
        segment.downloader = downloader;

        CacheLog.debug(TAG, "Begin download " + segment + ", " + downloader);
        CacheLog.debug(TAG, "download url[" + url + "," + startOffset + "-" + endOffset + "]");
        downloader.startDownload();
    }

    @Override
    public synchronized void onError(IHttpDownloader aDownloder, int errCode, String errMsg) {
        if (aDownloder.getDownloadState() ==  IHttpDownloader.DownloaderState.STOPPED) {
            return;
        }

        CacheLog.debug(TAG, "onError:" + errCode + ", msg=" + errMsg);
        CacheLog.error(TAG, new Exception());

        ByteRangeSegment segment = (ByteRangeSegment)aDownloder.getAttachObject();

        segment.stop();
        segment.state = ByteRangeSegment.SegmentState.ERROR;
        segment.downloader = null;

        if (countDownloading() == 0) {
            notifyError(errCode, errMsg);
        }
    }

    /**
     * Counts the segments currently in the DOWNLOADING state, which onError uses to tell whether
     * another download is still running.
     */
    private int countDownloading() {
        int downloadingCount = 0;

        ByteRangeSegment s = headSegment;
        do {
            if (s.state == ByteRangeSegment.SegmentState.DOWNLOADING) {
                downloadingCount++;
            }

            s = s.next;
        } while (s != headSegment);

        return downloadingCount;
    }

    /**
     * Sets each segment's size to the gap to the next offset and the last segment's size to the
     * given total, clipping cachedSize and marking CACHED where the data already covers the new
     * size. The loop never moves a segment out of CACHED.
     */
    private void updateSegmentLengths(long size) {
        headSegment.size = contentLength;

        ByteRangeSegment s = headSegment;
        while (s.next != headSegment) {
            s.size = s.next.offset - s.offset;
            if (s.size <= s.cachedSize) {
                s.state = ByteRangeSegment.SegmentState.CACHED;
                s.cachedSize = s.size;
            }
            s = s.next;
        }

        ByteRangeSegment lastSegment = s;
        lastSegment.size = size - lastSegment.offset;
        if (lastSegment.size <= lastSegment.cachedSize) {
            lastSegment.state = ByteRangeSegment.SegmentState.CACHED;
            lastSegment.cachedSize = lastSegment.size;
        }

        printSegments();
    }

    /**
     * Sets creatingFile before starting the thread so that fillBuffer returns 0 from the moment
     * the file begins to be created.
     */
    private void createFile(long contentLength) {
        creatingFile = true;
        CacheLog.debug(TAG, "Begin create file:" + contentLength);
        createFileThread = new CreateFileThread(this, "Mp4WonderCacheTask.createFile", contentLength);
        createFileThread.start();
    }

    @Override
    public synchronized void onConnected(IHttpDownloader aDownloder, long connectedTime) {

        this.latestConnectTime = connectedTime;

        if (connectedTime == -2)
            return;

        ByteRangeSegment segment = (ByteRangeSegment)aDownloder.getAttachObject();

        segment.state = ByteRangeSegment.SegmentState.DOWNLOADING;

        this.httpStatus = aDownloder.getHttpCode();
        this.jumpUrl = aDownloder.getJumpUrl();

        long fileContentLength = aDownloder.getFileContentLength();

        CacheLog.debug(TAG, "onConnected contentLength:" + fileContentLength);

        if (fileContentLength > 0 && fileContentLength != contentLength) {
            this.supportResume = true;

            this.contentLength = fileContentLength;
            updateSegmentLengths(contentLength);
            saveConfig();

            if (master.supportParallelDownload() && this.headSegment == segment) {
                // This applies only when the whole video is still one file segment. It is
                // cut into thirds inside one file, with each file offset equal to its video
                // offset, and the remainder goes to the last segment. For example, 10,000,000
                // bytes gives 3,333,333 + 3,333,333 + 3,333,334.
                if (segment.next == segment && segment.inMemory == false) {
                    FileSegment firstSegment = (FileSegment)segment;
                    // need adjust segments for the new contentlength.
                    firstSegment.size = contentLength / 3;
                    firstSegment.offset = 0;
                    firstSegment.fileOffset = 0;

                    FileSegment middleSegment = new FileSegment(firstSegment.tag, firstSegment.offset + firstSegment.size,
                            firstSegment.size, firstSegment.file);
                    middleSegment.fileOffset = middleSegment.offset;

                    FileSegment lastSegment = new FileSegment(firstSegment.tag, middleSegment.offset + middleSegment.size,
                            contentLength - (middleSegment.offset + middleSegment.size),
                            firstSegment.file);
                    lastSegment.fileOffset = lastSegment.offset;

                    firstSegment.next = middleSegment;
                    middleSegment.next = lastSegment;
                    lastSegment.next = firstSegment;
                    headSegment = firstSegment;

                    // The single downloader was fetching the whole range, so it is stopped before
                    // the three new ranges are downloaded.
                    stopAllDownloaders();

                    createFile(fileContentLength);
                    printSegments();
                }
            }
        }

        notifyInfo();
    }

    private synchronized void checkBufferSize() {
        // Does nothing until setVideoRate has set positive bounds.
        if (minBufferSize <= 0 || maxBufferSize <= 0)
            return;

        // The time is stamped before the memory-mode return, so callers do not ask again within
        // the second.
        lastBufferCheckTime = System.currentTimeMillis();

        if (!isUseFileCache() || currentSegment == null)  {
            return;
        }

        ByteRangeSegment segment = findUncachedSegment();
        if (segment == null) {
            return;
        }

        long readPos = segment.offset + segment.cachedSize;

        // Bytes buffered ahead of the reader: the end of the contiguous cached data minus the
        // absolute read position.
        long remainingBuffer = readPos - (currentSegment.offset + currentSegment.readPos);

        // findUncachedSegment returns a CACHED segment only when the chain from the reader to the
        // end is fully cached.
        if (segment.state == ByteRangeSegment.SegmentState.CACHED) {
            // don't need download
            CacheLog.debug(TAG, "Cache read the end");
            stopAllDownloaders();
        }
        else if (remainingBuffer > maxBufferSize) {
            CacheLog.debug(TAG, "checkBufferSize:" + remainingBuffer + "> " + maxBufferSize + ", stopAllDownloader");
            stopAllDownloaders();
        } else if (remainingBuffer < minBufferSize) {
            CacheLog.debug(TAG, "checkBufferSize:" + remainingBuffer + "<" + minBufferSize + ", adjustDownloader");
            onMasterChanged();
        }
    }

    @Override
    public int onDownloadProgress(IHttpDownloader aDownloder, byte[] buffer, int offset, int len, long startPos) throws IOException {
        int ret = len;

        ByteRangeSegment segment = (ByteRangeSegment)aDownloder.getAttachObject();
        long remaining;
        synchronized (this) {
            if (aDownloder.getDownloadState() == IHttpDownloader.DownloaderState.STOPPED) {
                CacheLog.debug(TAG, "downloader stop:" + aDownloder);
                return -1;
            }

            // A split can shorten a segment while its downloader still has a longer range; -1 ends
            // that download once the segment is full.
            remaining = segment.size - segment.cachedSize;
            if (remaining <= 0) {
                return -1;
            }

            // For example, with 10,000 bytes left and a 16,384-byte chunk, only 10,000 bytes are
            // written, so the data never runs into the next segment.
            if (len > remaining) {
                len = (int) remaining;
            }

            ret = segment.write(buffer, offset, len);

            if (ret == -1) {
                return -1;
            } else if (ret == -2) {
                CacheLog.debug(TAG, "onDownloadProgress ret=-2:");

                // A write result of -2 switches the task to memory caching from this segment's
                // cached end.
                aDownloder.stop();
                switchMemoryCache(segment);

                notifyError(2, "");
                return -1;
            }

            // Only file-cache bytes count toward downloaded size; parallel downloaders add here too.
            if (isUseFileCache()) {
                downloadedSize += ret;
            }
        }

        long currentTime = System.currentTimeMillis();

        if (currentTime - lastProgressTime > 1000) {
            lastProgressTime = currentTime;

            lastProgressSize = downloadedSize;
            int bufferedPercent = getBufferedPercent();
            super.notifyProgress(getProgress(), downloadedSize, bufferedPercent);
        }

        if (currentTime - lastBufferCheckTime > 1000) {
            checkBufferSize();
        }

        if (currentTime - lastConfigSaveTime > 5000) {
            saveConfig();
            lastConfigSaveTime = currentTime;
        }

        return ret;
    }

    /**
     * Turns the cache into memory mode at segment's cached end. The layout is saved first because
     * saveConfig does nothing once the file cache is off, and the file data before the cut is kept
     * as a CACHED file segment.
     */
    private void switchMemoryCache(ByteRangeSegment segment) {
        CacheLog.debug(TAG, "switchMemoryCache");

        saveConfig();

        setUseFileCache(false);

        segment.stop();
        segment.release();

        // With the file cache off, splitSegment keeps the cached file part and returns a
        // MemorySegment for the rest; when nothing was cached, the memory segment replaces the
        // whole segment.
        ByteRangeSegment newSegment = splitSegment(segment, segment.offset + segment.cachedSize);
        ByteRangeSegment nextSegment = newSegment.next;

        // A following memory segment that is not the head is folded in, so that one memory segment
        // covers both ranges and starts again from nothing.
        if (newSegment.inMemory && nextSegment.inMemory && nextSegment != headSegment) {
            nextSegment.stop();

            newSegment.next = nextSegment.next;
            newSegment.size += nextSegment.size;
            newSegment.readPos = 0;
            newSegment.cachedSize = 0;
            newSegment.state = ByteRangeSegment.SegmentState.NOT_DOWNLOAD;
        }

        printSegments();

        // The test uses the current segment's start, and the reader moves to the absolute position
        // it had reached in the memory segment, which onMasterChanged then downloads.
        if (currentSegment.offset >= newSegment.offset && currentSegment.offset < (newSegment.offset + newSegment.size)) {
            newSegment.seekTo(currentSegment.readPos + currentSegment.offset);
            currentSegment = newSegment;

            onMasterChanged();
        }
    }

    /**
     * Joins segment and its next segment into one cached file segment, and returns false if either
     * is a memory segment. It expects both to be fully cached and adjacent.
     */
    private boolean mergeSegment(ByteRangeSegment segment) throws IOException {
        FileSegment segment1, segment2;
        ByteRangeSegment segment02;

        synchronized (this) {
            segment02 = segment.next;

            if (segment.inMemory || segment02.inMemory) {
                return false;
            }

            segment1 = (FileSegment)segment;
            segment2 = (FileSegment)segment02;

            assert segment1 != segment2 && segment1.state == ByteRangeSegment.SegmentState.CACHED && segment2.state == ByteRangeSegment.SegmentState.CACHED;
            assert segment1.cachedSize == segment1.size && segment2.cachedSize == segment2.size;
            assert segment1.offset + segment.size == segment2.offset;

            CacheLog.debug(TAG, "megerSegment:" + segment1 + "<<<<" + segment2);

            // Splits in this class place a later part of the same file at the matching distance,
            // so the data already follows on and only the sizes and links change.
            if (segment1.file.equals(segment2.file)) {
                // they are in the same file.
                segment1.size = segment1.cachedSize = segment1.size + segment2.size;
                segment1.next = segment2.next;
                if (segment2 == currentSegment) {
                    currentSegment = segment1;
                    // A reader inside the absorbed segment keeps its absolute position: segment02
                    // at 1,000,000 with readPos 200,000, merged into a segment at 0, gives readPos
                    // 1,200,000.
                    currentSegment.readPos = segment02.readPos + segment02.offset - segment.offset;
                }

                segment1.release();
                segment2.release();

                CacheLog.debug(TAG, "megerSegment done");

                return true;
            }
        }

        // The copy between different files runs outside the lock, so reads and downloads can go on
        // during a long copy; the chain is relinked under the lock afterwards.
        RandomAccessFile raFile1 = null, raFile2 = null;
        try {
            raFile1 = new RandomAccessFile(segment1.file, "rw");
            raFile2 = new RandomAccessFile(segment2.file, "rw");

            copyData(raFile1, segment1.fileOffset + segment1.cachedSize,
                    raFile2, segment2.fileOffset, segment2.cachedSize);
        } catch (IOException e) {
            CacheLog.debug(TAG, "Seg1 file:" + segment1.file + ", Seg2 file:" + segment2.file);
            throw e;
        } finally {
            FileUtils.closeQuietly(raFile1);
            FileUtils.closeQuietly(raFile2);
        }

        synchronized (this) {
            segment.cachedSize += segment02.cachedSize;
            segment.size = segment.cachedSize;
            segment.state = ByteRangeSegment.SegmentState.CACHED;
            segment.next = segment02.next;

            if (this.currentSegment == segment02) {
                this.currentSegment = segment;
                this.currentSegment.readPos = segment02.readPos + segment02.offset - segment.offset;
            }

            segment1.release();
            segment2.release();

            // The absorbed segment's file is deleted unless the segment after it still stores data
            // in that same file.
            if (segment2.next == null || segment2.next.inMemory) {
                segment2.file.delete();
                return true;
            }

            FileSegment nextSegment = (FileSegment) segment2.next;
            if (!segment2.file.equals(nextSegment.file)) {
                segment2.file.delete();
            }

            return true;
        }
    }

    /**
     * Copies totalSize bytes from srcOffset to dstOffset in 16 KB chunks, stops early if the
     * source runs out, and sleeps 1 ms between chunks. A progress line is logged whenever the
     * percentage passes the last logged value by more than 10.
     */
    private void copyData(RandomAccessFile dstFile, long dstOffset,
                              RandomAccessFile srcFile, long srcOffset, long totalSize) throws IOException {
        if (totalSize == 0) {
            return;
        }

        int bufSize = 16 * 1024;
        int progress = 0;

        byte buffer[] = new byte[bufSize];
        long remaining = totalSize;
        dstFile.seek(dstOffset);
        srcFile.seek(srcOffset);

        long startTime= System.currentTimeMillis();
        long copiedSize = 0;
        while (true) {
            int readed = srcFile.read(buffer, 0, (int) Math.min(bufSize, remaining));
            if (readed <= 0) {
                break;
            }

            dstFile.write(buffer, 0, readed);
            remaining -= readed;
            copiedSize += readed;

            int newProgress = (int) (copiedSize * 100 / totalSize);
            if (newProgress > progress + 10) {
                progress = newProgress;

                CacheLog.debug(TAG, "meger progress:" + newProgress);
            }

            if (remaining <= 0) {
                break;
            }

            try {
                Thread.sleep(1);
            } catch (Exception e) {
            }
        }

        CacheLog.debug(TAG, "megerSegment size:" + totalSize / (1024 * 1024) + "M, time:" + (System.currentTimeMillis() - startTime));

    }

    @Override
    public synchronized void onDownloadCompleted(IHttpDownloader aDownloder) {
        if (getState() == TaskState.State_Stop) {
            CacheLog.debug(TAG, "onDownloadCompleted of segment State_Stop");
            return;
        }

        ByteRangeSegment segment = (ByteRangeSegment)aDownloder.getAttachObject();
        CacheLog.debug(TAG, "onDownloadCompleted of " + segment);

        segment.stop();

        // A download with no known end sets the segment size to what was actually received.
        if (segment.size == Integer.MAX_VALUE) {
            segment.size = segment.cachedSize;
        }

        segment.state = ByteRangeSegment.SegmentState.CACHED; // all size cached

        if (segment.offset + segment.cachedSize != segment.size) {
            segment.size = segment.cachedSize;
        }

        if (segment.next == headSegment
                &&  segment.offset + segment.size != this.contentLength)
        {
            // the last segment ended elsewhere: take its end as the content length
            this.contentLength = segment.offset + segment.cachedSize;
        }

        // The segment being read stays open so that fillBuffer can go on reading from it.
        if (segment != currentSegment) {
            segment.release();
        }

        saveConfig();

        // Completion is reported when all bytes are in, in memory mode, or when the last segment
        // has finished; otherwise more ranges are scheduled.
        if (isComplete() || !isUseFileCache() || segment.next == headSegment) {
            notifyCompletion(downloadedSize, this.contentLength, false);
        } else {
            onMasterChanged();
        }

        startMergeThread();
    }

    /**
     * Looks for the first pair of adjacent CACHED segments that does not wrap past the last
     * segment to the head, and merges that one pair. It returns false only when no such pair
     * exists.
     */
    final boolean mergeSegments() throws IOException {
        ByteRangeSegment segment = headSegment;
        while (segment.state != ByteRangeSegment.SegmentState.CACHED
                || segment.next == headSegment
                || segment.next.state != ByteRangeSegment.SegmentState.CACHED)
        {
            segment = segment.next;
            if (segment == headSegment) {
                return false;
            }
        }

        long startTime = System.currentTimeMillis();

        mergeSegment(segment);

        CacheLog.debug(TAG, "megerSegment done, time: " + (System.currentTimeMillis() - startTime) + ", " + segment);
        return true;
    }

    private synchronized void startMergeThread() {
        // The thread needs the file cache and a final file name; while mergeThread is set, no
        // second thread is created.
        if (mergeThread == null && isUseFileCache()) {
            if (finalCacheFile != null) {
                mergeThread = new MergeThread(this, "megerThreader");
                mergeThread.start();
            }
        }
    }

    /**
     * Moves the head segment's file to finalCacheFile under cacheRootDir, replacing any file
     * already there, and marks the head CACHED. Any failure sets the task to State_Failed and
     * returns false.
     */
    final synchronized boolean renameCacheFile() {
        try {
            long startTime = System.currentTimeMillis();

            CacheLog.debug(TAG, "Begin renameCacheFileForDownloader");

            FileSegment segment = (FileSegment)headSegment;
            File finalFile = new File(cacheRootDir, finalCacheFile);

            // When the head already uses the final file, nothing is moved.
            if (segment.file.equals(finalFile)) {
                return true;
            }

            if (finalFile.exists()) {
                finalFile.delete();
            }

            // The segment is released before the rename so that its open file is closed first.
            segment.release();

            boolean bRet = segment.file.renameTo(finalFile);

            CacheLog.debug(TAG, "renameCacheFileForDownloader duration=" + (System.currentTimeMillis() - startTime));
            CacheLog.debug(TAG, "meger renameTo from:" + segment.file.getAbsolutePath() + " to from "
                    + finalFile.getAbsolutePath() + ", result:" + bRet);

            if (bRet) {
                segment.file = finalFile;
                headSegment.state = ByteRangeSegment.SegmentState.CACHED;
            } else {
                throw new IOException("renameCacheFileForDownloader file error");
            }
        } catch (Exception e) {
            CacheLog.error(TAG, e);

            setState(IWonderCacheTask.TaskState.State_Failed);
            return false;
        }

        return true;
    }

    /**
     * Builds a new cache in dstCacheDir from the saved cache in srcCacheDir. Only the parts of
     * each saved segment that overlap the kept ranges are copied, each into its own file at file
     * offset 0, and a new config.dat lists them.
     */
    public static void transferCache(File srcCacheDir, File dstCacheDir, long position) {
        File srcConfig = new File(srcCacheDir, "config.dat");

        WonderCacheTaskConfig config = new WonderCacheTaskConfig();
        // Without a readable config that has a version header, nothing is copied and no config is
        // written.
        if (!config.loadConfig(srcConfig) || !config.hasVersionHeader) {
            return;
        }

        // keep the first 2 MB and up to 1 MB before the playback position.
        long srcOffs[] = new long[]{0, 2097152, -1, -1};

        CacheLog.debug(TAG, "transferCache mp4 position: " + position);
        // For example, position 10,000,000 keeps 8,951,424 to 10,000,000, and position 2,500,000
        // keeps 2,097,152 to 2,500,000 because the second range never starts below 2,097,152.
        if (position > srcOffs[1]) {
            srcOffs[2] = Math.max(2097152, position - (1024 * 1024));
            srcOffs[3] = position;
        }

        List<WonderCacheTaskConfig.TaskSegment> newSegments = new LinkedList<>();
        // The counters are cleared and rebuilt from the pieces that are actually copied, and the
        // cost time starts again at 0.
        config.segmentCount = 0;
        config.downloadedSize = 0;
        config.downloadedSegments = 0;
        config.costTime = 0;

        for (WonderCacheTaskConfig.TaskSegment segConfigItem : config.segments) {
            File srcSegFile = new File(srcCacheDir, segConfigItem.segName);
            if (srcSegFile.exists()) {
                CacheLog.debug(TAG, "transferCache segInfo configItem name : " + segConfigItem.segName +
                        "  videoOffset = " + segConfigItem.videoOffset);
                CacheLog.debug(TAG, "transferCache segInfo fileOffset: " + segConfigItem.fileOffset + "   dataSize:" + segConfigItem.segLength);

                for (int i = 0; i < srcOffs.length; i = i + 2) {
                    long dataend = segConfigItem.videoOffset + segConfigItem.segLength;
                    // This keeps the part of a segment's data that overlaps a kept range. The
                    // second range stays -1..-1 when unused, and it can never overlap because
                    // videoOffset is never negative.
                    if ( srcOffs[i] < dataend && srcOffs[i + 1] > segConfigItem.videoOffset ) {
                        WonderCacheTaskConfig.TaskSegment taskSegment = new WonderCacheTaskConfig.TaskSegment();
                        long offset = Math.max(srcOffs[i], segConfigItem.videoOffset);
                        long length = Math.min(srcOffs[i+1], dataend) - offset;

                        taskSegment.segName = offset + ".seg";
                        taskSegment.videoOffset = offset;
                        taskSegment.segLength = length;
                        taskSegment.fileOffset = 0;

                        File file = new File(dstCacheDir, taskSegment.segName);
                        // The source offset maps the video offset back into the segment's file: a
                        // segment at video offset 1,000,000, file offset 1,000,000, overlapping
                        // the first range from 1,000,000 to 2,097,152, gives source offset
                        // 1,000,000 and length 1,097,152.
                        long srcOffset = offset - segConfigItem.videoOffset + segConfigItem.fileOffset;
                        if (transferFileRange(srcSegFile, file,
                                srcOffset, taskSegment.segLength)) {

                            CacheLog.debug(TAG, "transferCache srcOffset : " + srcOffset);
                            CacheLog.debug(TAG, "transferCache dataSize : " + taskSegment.segLength);

                            newSegments.add(taskSegment);
                            config.segmentCount++;
                            config.downloadedSize += taskSegment.segLength;
                            config.downloadedSegments++;
                        } else {
                            CacheLog.debug(TAG,"transferOneSeg ret : false");
                        }
                    }
                }
            }
        }

        // The config is saved even if no piece was copied, in which case it lists no segments.
        config.segments = newSegments;

        File dstConfig = new File(dstCacheDir, "config.dat");
        config.saveConfig(dstConfig);
    }
}
