/*
 * Keeps the video cache tasks keyed by the MD5 of their URL, builds the right task kind for a URL,
 * and runs the preload flow. In that flow, preloadVideo starts an HTTP downloader, and its
 * listener later calls startRealCacheTask with the detected type. That call registers a task with
 * this manager as master, so the task's progress, completion and error callbacks come back here
 * and are posted to the main thread. On disk each video owns a directory named "." plus the URL's
 * MD5 under mediaDirPath. The file suffixes in that directory decide its cache type, and the
 * cleaner classes prune these directories through isNeedDelete. setMediaDirPath should run before
 * any disk or preload work; while the path is unset, free space reads 0 and preloadVideo returns
 * early.
 */
package com.tencent.mtt.video.internal.wondercache;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.common.http.Apn;
import com.tencent.common.utils.FileUtils;
import com.tencent.common.utils.Md5Utils;
import com.tencent.mtt.video.browser.export.wc.IHttpDownloader;
import com.tencent.mtt.video.browser.export.wc.IQQBrowserContext;
import com.tencent.mtt.video.browser.export.wc.IWonderCacheTask;
import com.tencent.mtt.video.browser.export.wc.IWonderCacheTaskMgr;
import com.tencent.mtt.video.browser.export.wc.IWonderCacheTaskOwner;
import com.tencent.mtt.video.internal.engine.VideoManager;
import com.tencent.mtt.video.internal.wondercache.m3u8.M3u8Parser;
import com.tencent.mtt.video.internal.wondercache.m3u8.M3u8Segment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves as the tasks' context, their manager and the owner of preload tasks, passing itself to
 * setAsMaster and stop(owner).
 */
public class WonderCacheManager implements IQQBrowserContext,
        IWonderCacheTaskMgr, IWonderCacheTaskOwner {

    /**
     * Keys are MD5 hashes of URLs, never raw URLs. hasTaskForPath depends on the cache directory
     * suffix equalling this same key.
     */
    private Map<String, IWonderCacheTask> cacheTasks = new ConcurrentHashMap<String, IWonderCacheTask>();

    /**
     * Keyed by the raw URL, unlike cacheTasks. preloadVideo refuses to start while this map is
     * non-empty, so it holds at most one preload at a time until stop or rollback removes it.
     */
    private Map<String,IWonderCacheTaskMgr.PreloadStat> preloadStats = new ConcurrentHashMap<String, IWonderCacheTaskMgr.PreloadStat>();

    /**
     * Set by preloadVideo and read through getUA, which is how master tasks started by this
     * manager get their agent.
     */
    private String userAgent = "";

    String mediaDirPath = null;

    /**
     * Bound to the main looper, so the preload notification runnables run on the UI thread
     * whatever thread raised the callback.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * With no network nothing is reset. Otherwise every registered task is told whether the
     * connection is now Wi-Fi. A failure in one task is logged so the remaining tasks are still
     * reset.
     */
    public synchronized void onNetworkChanged() {
        CacheLog.debug("WonderCacheManager", "networkChanged");

        if (!Apn.isNetworkAvailable()) {
            return;
        }

        boolean isWifi = Apn.isWifiMode();
        for (String k : cacheTasks.keySet()) {
            try {
                cacheTasks.get(k).resetState(isWifi);
            } catch (Throwable e) {
                CacheLog.error("WonderCacheManager", e);
            }
        }
    }

    /** Makes sure the shared manager exists. */
    public static void init() {
        VideoManager.getInstance().getWonderCacheMgr();
    }

    @Override
    public IWonderCacheTask createCacheTask(String url, String finalCacheFile,
            String cacheRootDir, int cacheType) {

        WonderCacheTaskBase cacheTask = null;
        // URLs with either prefix always get a YunboCacheTask, whatever cacheType is, and are
        // positioned at 0 unless the type is -1.
        if (url.startsWith("yunbo://") || url.startsWith("http://video.example/")) {
            cacheTask = new YunboCacheTask(this, url);

            if (cacheType != -1) {
                cacheTask.seek(0, 0, 0);
            }
        } else if (cacheType == 0) {
            cacheTask = new Mp4WonderCacheTask(this, url, finalCacheFile, cacheRootDir);
        } else if (cacheType == 1) {
            cacheTask = new M3u8WonderCacheTask(this, url, finalCacheFile, cacheRootDir);
        } else if (cacheType == -1) {
            // With type -1 the type is read from the ".<md5>" directory under the media dir, not
            // from cacheRootDir.
            File dir = new File(getMediaDirPath(),  "." + Md5Utils.getMD5(url));
            // -1 means no recognizable cache on disk, so a memory task is used with 1024 * 1024 =
            // 1,048,576 bytes; 0 reuses the segment-file layout; any other value is treated as a
            // playlist cache and seeks to -1.
            int videoCacheType = getCacheType(dir);
            CacheLog.debug("WonderCacheManager", "videoCacheType:"
                    + videoCacheType + ", url:" + url);
            if (videoCacheType == -1) {
                cacheTask = new MemoryWonderCacheTask(this, url, 1024 * 1024);
            } else if (videoCacheType == 0) {
                cacheTask = new Mp4WonderCacheTask(this, url, finalCacheFile, cacheRootDir);
         
            } else {
                cacheTask = new M3u8WonderCacheTask(this, url, finalCacheFile, cacheRootDir);
                cacheTask.seek(-1, 0, 0);
            }
           
        } else {
            // Every other cacheType value falls back to a memory task with 4 * 1024 * 1024 =
            // 4,194,304 bytes.
            cacheTask = new MemoryWonderCacheTask(this, url,
                    4 * 1024 * 1024);
        }
        CacheLog.debug("WonderCacheManager",
                "Craete task:" + cacheTask + ", for:" + url);
        // Whichever branch built the task, it is wired back to this manager as both its manager
        // and its context.
        cacheTask.taskMgr = this;
        cacheTask.context = this;
        return cacheTask;
    }

    /**
     * Returns 1 for the first regular file ending in ".ts" or ".m3u8", and 0 for the first ending
     * in ".seg". It returns -1 for a missing path, a non-directory, an empty listing or no
     * matching file. Because it stops at the first match in listFiles order, a directory holding
     * both kinds reports whichever is listed first. For example, a directory holding only "a.seg"
     * gives 0.
     */
    private int  getCacheType(File dir) {
    	 if (dir.exists() && dir.isDirectory())  {
             File files[] = dir.listFiles();
             if (null == files || files.length == 0) {
                 return -1;
             }
            
             for (File f: files) {
            	 if (f.isFile() && (f.getName().endsWith(".ts") || f.getName().endsWith(".m3u8"))) {
            		 return 1;
            	 }
            	 
            	 if (f.isFile() && f.getName().endsWith(".seg")) {
            		 return 0;
            	 }
            	 
             }
           
             return -1;
         } else {
        	  return -1;
         }
    }

    @Override
    public IWonderCacheTask findWonderCacheTask(String url) {

        return cacheTasks.get(Md5Utils.getMD5(url));

    }

    @Override
    public void putCacheTask(String url, IWonderCacheTask task) {
        CacheLog.debug("WonderCacheManager", "putCacheTask:" + url);
        cacheTasks.put(Md5Utils.getMD5(url), task);

        clearIfNoSpace();

    }

    @Override
    public void removeCacheTask(String url) {
        CacheLog.debug("WonderCacheManager", "removeCacheTask:" + url);
        // A null URL is ignored and nothing is removed.
        if (url != null) {
            cacheTasks.remove(Md5Utils.getMD5(url));
        }
    }

    @Override
    public void transferCache(String url, String oldDir, String newDir, long size) {
        CacheLog.debug("WonderCacheManager", "transferCache" + url);
        // Copies a cache only when the new location has no recognizable cache and the old one
        // does. The type found in the old directory picks the transfer routine. If the target
        // directory cannot be created, this is logged and nothing is copied.
        File newCacheDir = new File(newDir + "/." + Md5Utils.getMD5(url));
        if (getCacheType(newCacheDir) == -1) {
            File oldCacheDir = new File(oldDir + "/." + Md5Utils.getMD5(url));
            int cacheType = getCacheType(oldCacheDir);
            if (cacheType != -1) {
                if (!newCacheDir.exists() && !newCacheDir.mkdirs()) {
                    CacheLog.debug("WonderCacheManager",
                            "create cachedir failed:"
                                    + newCacheDir.getAbsolutePath());
                } else {
                    if (cacheType == 0) {
                        CacheLog.debug("WonderCacheManager",
                                "mp4 video cache is existed");
                        Mp4WonderCacheTask.transferCache(oldCacheDir,
                                newCacheDir, size);
                    } else if (cacheType == 1) {
                        CacheLog.debug("WonderCacheManager",
                                "m3u8 video cache is existed");
                            M3u8WonderCacheTask.transferCache(oldCacheDir,
                                    newCacheDir, size);
                    }
                }
            }
        }
    }

    /**
     * Stops every registered task before clearing the map, so no task is dropped while still
     * running.
     */
    public void shutdown() {
        CacheLog.debug("WonderCacheManager", "shutdown");
        for (String k : cacheTasks.keySet()) {
            cacheTasks.get(k).stop();
        }
        cacheTasks.clear();
    }

    @Override
    public synchronized void preloadVideo(String videoUrl, String ua, boolean privateBrowsing) {
        CacheLog.debug("WonderCacheManager", "preloadVideo url = " + videoUrl);

        if (videoUrl == null) return;

        // Only one preload may be in flight. A stat left by an earlier call blocks this one until
        // stopPreloadVideo or rollbackPreDownload removes it.
        if (!preloadStats.isEmpty()) return;

        // The agent is stored before the space check, so getUA reflects this call even if the
        // preload aborts below.
        userAgent = ua;

        // check free space
        if (getDownloadSdcardFreeSpace(mediaDirPath) < 20 * 1024 * 1024) {
            CacheLog.debug("WonderCacheManager", "preloadVideo no free space!");
            return;
        }

        if(null != findWonderCacheTask(videoUrl)) {
            CacheLog.debug("WonderCacheManager", "preloadVideo cacheTask exist");
            return;
        }
		
        if(preloadStats.get(videoUrl) != null) {
            CacheLog.debug("WonderCacheManager", "preloadVideo2 cacheTask exist");
            return;
        }

        PreloadStat preloadStat = new PreloadStat();
        preloadStat.url = videoUrl;
        preloadStat.viodeType = -1;
        preloadStat.startime =  System.currentTimeMillis();
        preloadStat.privateBrowsing = privateBrowsing;
        // The stat is recorded before the disk check. When the directory already holds type 0 or 1
        // data, the stat stays with type -1 and no downloader, and it still occupies the single
        // preload slot.
        preloadStats.put(videoUrl, preloadStat);


        File f = new File(getMediaDirPath() + "/." + Md5Utils.getMD5(videoUrl));
        int cacheType = getCacheType(f);
        if (cacheType == 0 || cacheType == 1) {
            CacheLog.debug("WonderCacheManager", "PreloadVideo cache dir existed, don't start preload task");
        } else {
            // The downloader covers offset 0 to -1. Its listener gets this manager and the stat,
            // so it can later hand a detected type to startRealCacheTask.
            IHttpDownloader downloader = createDownloader(videoUrl, 0, -1);
            downloader.setUa(ua);
            downloader.setPrivateBrowsing(privateBrowsing);
            downloader.setListener(new PreloadDownloadListener(this, preloadStat));
            preloadStat.downloader = downloader;
            preloadStat.downloader.startDownload();
        }
    }

    /**
     * Writes the whole playlist to "temp.m3u8" inside the URL's cache directory, creating the
     * directory if needed. After the stream is closed, the file is renamed to "<md5>.m3u8". Open
     * and write failures propagate to the caller, and the finally block still releases the stream.
     */
    void writeM3u8(String url, byte[] m3u8) throws IOException {
        FileOutputStream fo = null;

        File dir = new File(getMediaDirPath() + "/." + Md5Utils.getMD5(url));
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File tempFile = new File(dir, "temp.m3u8");
        try {
            fo = new FileOutputStream(tempFile);
            fo.write(m3u8);
            fo.flush();
            fo.close();
            tempFile.renameTo(new File(dir, Md5Utils.getMD5(url) + ".m3u8"));
        } finally {
            FileUtils.closeQuietly(fo);
        }
    }

    /**
     * The assert only checks when assertions are enabled. The type is recorded on the stat even
     * when the preload was already stopped, because it is set before the stoped check.
     */
    synchronized void startRealCacheTask(PreloadStat stat, int videoType) {
        assert(videoType == 1 || videoType == 0);
        stat.viodeType = videoType;
        if (stat.stoped) return;
        // The real cache task replaces the probing downloader, so the downloader is stopped and
        // released first.
        if (stat.downloader != null) {
            stat.downloader.stop();
            stat.downloader = null;
        }
        IWonderCacheTask cacheTask = findWonderCacheTask(stat.url);
        if (cacheTask != null) {
            CacheLog.debug("WonderCacheManager",
                    "CacheTask for [" + stat.url + "] is started, ignore preload task");
        } else {

            CacheLog.debug("WonderCacheManager", "startRealCacheTask for preload:" + stat.url);

            String cacheDir = getMediaDirPath();

            // Passes no final cache file, so the preload cache is neither merged nor renamed. The
            // agent comes from this manager's getUA (it is the master), as stored by preloadVideo.
            cacheTask = createCacheTask(stat.url, null, cacheDir, videoType);
            // Registering runs clearIfNoSpace. Making this manager master routes the task's
            // callbacks to onCacheProgress, onCacheCompletion and onCacheError below.
            putCacheTask(stat.url, cacheTask);
            cacheTask.setAsMaster(this);
            cacheTask.start();

        }
    }

    @Override
    public synchronized void rollbackPreDownload(String pageUrl) {
        // 中止预加载任务
        CacheLog.debug("WonderCacheManager", "rollbackPreDownload stopPreloadVideo url:" + pageUrl);
        if (pageUrl == null) return;

        // Removing the stat first marks it stopped, so a listener still holding it cannot start a
        // real task afterwards.
        removePreloadStat(pageUrl);

        IWonderCacheTask cacheTask = findWonderCacheTask(pageUrl);
        // With no registered task the directory is deleted directly. With a task, it is deleted
        // only if stop(this) reports success.
        boolean doDeleteDir = true;
        if (cacheTask != null) {
            doDeleteDir = stopCacheTask(cacheTask);
        }

        if (doDeleteDir) {
            // 下载任务停止成功，删除磁盘缓存目录
            String rootCacheDir = getMediaDirPath();
            File f = new File(rootCacheDir + "/." + Md5Utils.getMD5(pageUrl));
            // isNeedDelete makes the final choice. If the stopped task is still registered,
            // hasTaskForPath makes it refuse and the directory stays.
            if (f.exists() && isNeedDelete(f)) {
                FileUtils.deleteQuietly(f);
                CacheLog.debug("WonderCacheManager", "rollbackPreDownload clean dir :" + f.getAbsolutePath());
            }
        }
    }

    /**
     * Sets stoped before stopping the downloader, so startRealCacheTask called later with this
     * same stat returns early. Removing the entry frees the single preload slot.
     */
    private void removePreloadStat(String url) {
        PreloadStat st = preloadStats.get(url);
        if (st != null) {
            st.stoped = true;
            if (st.downloader != null) {
                st.downloader.stop();
                st.downloader = null;
            }
            preloadStats.remove(url);
        }
    }

    @Override
    public synchronized void stopPreloadVideo(String videoUrl) {
        if (videoUrl == null) return;

        removePreloadStat(videoUrl);

        IWonderCacheTask cacheTask = findWonderCacheTask(videoUrl);
        if (cacheTask == null) {
            CacheLog.debug("WonderCacheManager", "no preloadVideoTask");
            return;
        }

        stopCacheTask(cacheTask);
    }

    /**
     * Passes this manager as owner and returns exactly what the task's stop reports.
     */
    private boolean stopCacheTask(IWonderCacheTask cacheTask) {
        CacheLog.debug("WonderCacheManager",
                "preloadVideo stopPreloadVideo url:"
                        + cacheTask.getUrl());
        if (cacheTask.stop(this)) {
           return true;
        } else {
            return false;
        }
    }

    @Override
    public PreloadStat getPreloadStat(String url) {
        return preloadStats.get(url);
    }

    @Override
    public boolean supportParallelDownload() {
        return false;
    }

    @Override
    public void onCacheProgress(IWonderCacheTask cacheTask, int percent,
            long downloadedSize, int bufferedPercent) {
        CacheLog.debug("WonderCacheManager", "preloadVideo onCacheProgress, download size=" + downloadedSize + ", percent=" + percent);
        // The stat is looked up by the task's raw URL, so it matches only when that string equals
        // the one given to preloadVideo. The size is read from the task rather than from the
        // callback argument.
        PreloadStat stat = preloadStats.get(cacheTask.getUrl());
        if (stat != null) {
            stat.preloadSize = cacheTask.getDownloadedSize();
        }

        // A type-1 task posts a progress notification once more than 1,048,576 bytes are in. Any
        // other type posts a ready notification from 2,097,152 bytes. For example, an m3u8 task at
        // 1.5 MiB posts progress, and an mp4 task at 1.5 MiB posts nothing. A type-1 task never
        // reaches the ready branch. Each qualifying callback posts again and moves endtime
        // forward.
        if (cacheTask.getVideoType() == 1  && downloadedSize > 1048576) {
            mainHandler.post(new PreloadProgressTask(this, cacheTask));
            if (stat != null) stat.endtime = System.currentTimeMillis();
        } else if (downloadedSize >= 2 * 1024 * 1024) {
            mainHandler.post(new PreloadReadyTask(this, cacheTask));
            if (stat != null) stat.endtime =  System.currentTimeMillis();
        }

    }

    @Override
    public void onCacheCompletion(IWonderCacheTask cacheTask, long cacheSize,
            long streamSize, boolean hasNext) {
        CacheLog.debug("WonderCacheManager", "preload onCacheCompletion");

        // The completion notification is posted whether or not a preload stat exists for this
        // task.
        mainHandler.post(new PreloadCompletionTask(this, cacheTask));

        PreloadStat stat = preloadStats.get(cacheTask.getUrl());
        if (stat != null) {
            stat.endtime = System.currentTimeMillis();
        }
    }

    @Override
    public void onCacheInfo(IWonderCacheTask cacheTask) {
        CacheLog.debug("WonderCacheManager", "preload onCacheInfo");
    }

    @Override
    public void onCacheError(IWonderCacheTask cacheTask, int error,
            String errorMsg) {
        CacheLog.debug("WonderCacheManager", "preload onCacheError");
        // The error is posted to the main thread, and the matching stat, if any, is flagged so
        // callers of getPreloadStat can see the failure.
        mainHandler.post(new PreloadErrorTask(this, cacheTask));
        PreloadStat st = preloadStats.get(cacheTask.getUrl());
        if (st != null) {
            st.endtime = System.currentTimeMillis();
            st.error = true;
        }
    }

    @Override
    public String getUA() {
        // Never returns null, so tasks can pass the value to a downloader without checking.
        return (userAgent != null)? userAgent : "";
    }

    @Override
    public boolean getPrivateBrowsing(String m3u8url) {
        // Only URLs with a live preload stat can report true; any other URL gets false.
        PreloadStat stat = preloadStats.get(m3u8url);
        return stat != null? stat.privateBrowsing : false;
    }


    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public boolean canMemoryCache() {
        return false;
    }

    /**
     * Takes the text after the last '.' in the path as the task key. For example,
     * ".../media/.abc123" gives "abc123", which is then looked up in cacheTasks. A path with no
     * dot, or one ending in a dot, has no task.
     */
    private boolean hasTaskForPath(String path) {

        int suffixPos = path.lastIndexOf(".");
        if (suffixPos < 0 || suffixPos >= path.length() - 1) return false;

        String md5 = path.substring(suffixPos + 1);
        IWonderCacheTask task = cacheTasks.get(md5);

        return task == null ? false : true;
    }

    public void userDeleteCacheFile(){
        CacheLog.debug("WonderCacheManager", "userDeleteCacheFile");
        CacheFileCleaner cacheCleaner = new CacheFileCleaner(this);
        cacheCleaner.cleanDirectory(mediaDirPath);
    }

    public boolean isNeedDelete(File f) {

        // Only dot-prefixed directories are deletion candidates; any other file or name is kept.
        if (null == f || !f.isDirectory() || ! f.getName().startsWith(".")) {
            return false;
        }
        //正在下载的，返回false, 不删除
        if (hasTaskForPath(f.getPath())) {
            CacheLog.debug("WonderCacheManager", "isNeedDelete checkWonderCacheTask = true");
            return false;
        }

        // A directory without a loadable "config.dat" is deleted. One with a config is kept if the
        // host still uses its video URL or its inDownloaderModel flag is 1.
        boolean needDelete = true;

        if (f.isDirectory()) {
            String configFilePath = f.getPath() + "/config.dat";
            File configFile = new File(configFilePath);
            if (null != configFile && configFile.exists()) {
                WonderCacheTaskConfig  taskConfig = new WonderCacheTaskConfig();
                if (taskConfig.loadConfig(new File(configFilePath))) {

                    needDelete = !isCacheUsing(taskConfig.videoUrl);

                    CacheLog.debug("WonderCacheManager", "isNeedDelete configFilePath = " +configFilePath +
                            "  isCacheUsing = " + !needDelete);

                    if (needDelete) {
                        // 处于下载器模式的缓存不删除
                        int flagInDownloaderModel = taskConfig.inDownloaderModel;
                        CacheLog.debug("WonderCacheManager", "isNeedDelete flagInDownloaderModel = " + flagInDownloaderModel);
                        if (flagInDownloaderModel == 1) {
                            needDelete = false;
                        }
                    }
                }
            }
        }

        CacheLog.debug("WonderCacheManager", "DIR:" + f + ", isNeedDelete ret = " + needDelete);
        return needDelete;

    }

    @Override
    public void clear() {
        CacheLog.debug("WonderCacheManager", "clear");
        ExpiredCacheCleaner cacheCleaner = new ExpiredCacheCleaner(this);
        // Runs the expired-cache cleaner over the whole media directory, whereas clearDir targets
        // a single file or directory.
        cacheCleaner.cleanDirectory(mediaDirPath);

    }

    public void clearDir(File dir) {
        CacheLog.debug("WonderCacheManager", "clear");
        CacheDirCleaner cacheCleaner = new CacheDirCleaner(this);
        cacheCleaner.cleanFile(dir);
    }

    private void clearIfNoSpace() {
        // 200 * 1024 * 1024 = 209,715,200 bytes is the limit. With mediaDirPath unset free space
        // reads 0, so the cleaner is invoked with that unset path.
        long freeSdcardSpace = getDownloadSdcardFreeSpace(mediaDirPath);

        if (freeSdcardSpace <= 200 * 1024 * 1024) {
            CacheLog.debug("WonderCacheManager", "clearIfNoSpace");
            LowSpaceCleaner cacheCleaner = new LowSpaceCleaner(this);
            cacheCleaner.cleanDirectory(mediaDirPath);

        }
    }

    //查找m3u8目录
    public String getLocalM3u8Dir(String filePath) {
        String videoDirPath = null;
        if (!TextUtils.isEmpty(filePath) && filePath.toLowerCase().endsWith(".m3u8")) {
            FileInputStream fis = null;
            boolean hasSegment = false;
            try {
                File file = new File(filePath);
                if (file.exists() && file.isFile()) {
                    fis = new FileInputStream(file);
                    BufferedReader br = new BufferedReader(new InputStreamReader(fis, "UTF-8"));

                    String line = br.readLine();
                    if (null != line && line.startsWith("#EXTM3U")) {

                        while (line != null) {
                            System.out.println(line);
                            if (line.startsWith("file:///") || line.startsWith("/")) {
                                hasSegment = true;
                                if (line.startsWith("file:///")) {
                                    line = line.substring("file://".length());
                                }
                                break;
                            }
                            line = br.readLine();
                        }

                        br.close();
                        fis.close();
                    }

                    if (hasSegment) {
                        //查找目录
                        int index = line.lastIndexOf("/");
                        if (index > 0) {
                            videoDirPath = line.substring(0, index);
                        }
                    }

                }
            } catch (Exception e) {
                CacheLog.error("WonderCacheManager", e);
                CacheLog.debug("WonderCacheManager", "deleteCache() delete folder exception");
            } finally {
                FileUtils.closeQuietly(fis);
            }
        }

        return videoDirPath;

    }

    /**
     * For non-playlist files this is the file length. For a playlist it is the totalSize stored in
     * "config.dat" of the directory its segments live in. Both cases give -1 when nothing is
     * found.
     */
    public long getRealFileSize(String filePath) {
        long fileSize = -1;
        CacheLog.debug("WonderCacheManager", "getRealFileSize() filePath=" + filePath);
        if (!TextUtils.isEmpty(filePath)) {
            if (!filePath.toLowerCase().endsWith(".m3u8")) {
                File file = new File(filePath);
                if (null != file && file.exists()) {
                    fileSize = file.length();
                    CacheLog.debug("WonderCacheManager", "fileSize=" + fileSize);
                }
            } else {
                //查找m3u8目录
                String videoDirPath = getLocalM3u8Dir(filePath);
                if (!TextUtils.isEmpty(videoDirPath)) {
                    //读取
                    String configFilePath = videoDirPath + "/config.dat";
                    File configFile = new File(configFilePath);
                    WonderCacheTaskConfig  taskConfig = new WonderCacheTaskConfig();
                    if (taskConfig.loadConfig(configFile)) {
                        fileSize = taskConfig.totalSize;
                    }
                }
            }

        }
        return fileSize;
    }

    public void deleteCache(String filePath) {
        CacheLog.debug("WonderCacheManager", "deleteCache() filePath=" + filePath);

        // Deletes the segment directory a playlist points to. A non-playlist path resolves to
        // null, and nothing is removed.
        String videoDirPath = getLocalM3u8Dir(filePath);

        if (!TextUtils.isEmpty(videoDirPath)) {
            File videoDirFile = new File(videoDirPath);
            if (videoDirFile.exists() && videoDirFile.isDirectory()) {
                try {
                    CacheLog.debug("WonderCacheManager", "deleteCache() start to delete folder");
                    FileUtils.deleteQuietly(videoDirFile);
                } catch (Exception e) {
                    CacheLog.error("WonderCacheManager", e);
                }
            }
        }
    }

    @Override
    public long getM3U8TotalDuration(String m3u8Path) {
        // Segment durations are summed in seconds and rounded to whole seconds before multiplying.
        // For example, 4.4 + 4.4 + 4.4 = 13.2 rounds to 13, giving 13000 ms. An empty path, a
        // parse failure or a playlist without segments gives -1, and the stream is still closed by
        // the finally block.
        long totalDuration = -1;
        FileInputStream fis = null;
        if (TextUtils.isEmpty(m3u8Path)) {
            CacheLog.debug("WonderCacheManager", "filePath is empty");
            return totalDuration;
        } else {
            double allSeconds = 0;
            try {
                fis = new FileInputStream(new File(m3u8Path));
                M3u8Parser parser = null;
                parser = M3u8Parser.parse(new InputStreamReader(fis, "UTF-8"));

                if (null == parser || null == parser.segments || parser.segments.size() <= 0) {
                    // no segments: duration unknown
                    return totalDuration;
                }

                allSeconds = 0;
                for (M3u8Segment ts : parser.segments) {
                    allSeconds += ts.duration;
                }
            } catch (Exception e) {
                CacheLog.error("WonderCacheManager", e);
                return totalDuration; // unreadable: duration unknown
            } finally {
                FileUtils.closeQuietly(fis);
            }
            totalDuration = Math.round(allSeconds) * 1000;
        }
        return totalDuration;
    }

    @Override
    public int checkM3U8(String localPath) {

        // Returns 1 when the file starts with "#EXTM3U" and its tail contains "#EXT-X-ENDLIST",
        // and -1 for a playlist without that tag. It returns 0 for a missing file, a different
        // header or a read error. An empty path or an empty file leaves ret true and also yields
        // -1.
        boolean ret = true;
        if (!TextUtils.isEmpty(localPath)) {
            byte[] b = new byte[30];
            File file = new File(localPath);
            if (null != file && file.exists()) {
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(file);

                    int count = fis.read(b);
                    CacheLog.debug("WonderCacheManager", "checkM3U8 ret=" + count);
                    if (count > 0) {
                        String head = new String(b, "UTF-8");
                        if (head.startsWith("#EXTM3U")) {
                            CacheLog.debug("WonderCacheManager", "is m3u8");
                            //检查endlist
                            String tailText;
                            byte[] last30 = new byte[30];

                            // Reads 30-byte blocks, keeping the previous full block in last30,
                            // until a read returns fewer than 30 bytes. For a 70-byte file, last30
                            // ends up with bytes 30 to 59, and b holds bytes 60 to 69 followed by
                            // zero bytes. The two are joined, so a tag split across the boundary
                            // is still found. A file of exactly 30 bytes ends with count -1, and
                            // only last30 is searched.
                            while (count > 0) {
                                System.arraycopy(b, 0, last30, 0, count);
                                Arrays.fill(b, (byte) 0);
                                count = fis.read(b);
                                if (count < 30) {
                                    break;
                                }
                            }

                            tailText = new String(last30, "UTF-8");

                            if (count > 0) {
                                String tail = new String(b, "UTF-8");
                                tailText += tail;
                                tailText.trim();
                                int end = tailText.indexOf("#EXT-X-ENDLIST");
                                if (end >= 0) {
                                    return 1;
                                } else {
                                    return -1;
                                }
                            } else {
                                tailText.trim();
                                int end = tailText.indexOf("#EXT-X-ENDLIST");
                                if (end >= 0) {
                                    return 1;
                                } else {
                                    return -1;
                                }
                            }

                        } else {
                            ret = false;
                            CacheLog.debug("WonderCacheManager", "not m3u8");
                        }
                    }

                } catch (Exception e) {
                    ret = false;
                    CacheLog.error("WonderCacheManager", e);
                    CacheLog.debug("WonderCacheManager", "not m3u8");
                } finally {
                    FileUtils.closeQuietly(fis);
                }
            } else {
                ret = false;
            }
        }

        return !ret ? 0 : -1;
    }


    public String getMediaDirPath() {
        return mediaDirPath;
    }

    /**
     * The path is stored even when empty or null. A missing directory is created, and a failure to
     * create it is only logged.
     */
    public void setMediaDirPath(String mediaDirPath) {
        this.mediaDirPath = mediaDirPath;
        if (!TextUtils.isEmpty(this.mediaDirPath)) {
			File cacheDir = new File(this.mediaDirPath);
			if (!cacheDir.exists() && !cacheDir.mkdirs()) {
		    	CacheLog.debug("WonderCacheManager", "root cachedir cannt be created dir: "
						+ this.mediaDirPath);
			}
		}
    }

    @Override
    public long getDownloadSdcardFreeSpace(String path) {
        long freespace = 0;
        // An empty or null path reports 0 free bytes, which makes both space checks in this class
        // treat the disk as full.
        if (!TextUtils.isEmpty(path)) {
            freespace = FileUtils.getSdcardFreeSpace(path);
        }
        return freespace;
    }

    @Override
    public IHttpDownloader createDownloader(String url, long startOffset, long endOffset) {
        // The same URL is passed for both of the downloader's first two arguments.
        return new VideoCacheDownloader(url, url, startOffset, endOffset);
    }

    public boolean isCacheUsing(String videoUrl) {
        // Asks the video host whether a URL is in use; isNeedDelete relies on this to keep caches
        // that are being played.
        return VideoManager.getInstance().getVideoHost().isCacheUsing(videoUrl);
    }



    @Override
    public int getVideoBuffMinSize() {
        return VideoManager.getInstance().getVideoHost().getVideoBuffMinSize();
    }

    @Override
    public int getVideoBuffMaxSize() {
        return VideoManager.getInstance().getVideoHost().getVideoBuffMaxSize();
    }
}
