/*
 * Runs an HLS cache task in two phases. start hands the playlist URI to an M3u8PlaylistDownloader,
 * and notifyError retries that download up to three times. setM3u8Segment, given the parsed
 * playlist, builds the SegmentDownloadManager. seek, pause, resume, stop and fillBuffer then route
 * to whichever of the two is active, and progress is read from the manager's counters. finishCache
 * and writeLocalM3u8 turn the cached segments into a local playlist under finalCacheFile, and
 * transferCache copies a reduced cache to another directory.
 */
package com.tencent.mtt.video.internal.wondercache;

import android.text.TextUtils;
import android.util.SparseArray;

import com.tencent.common.utils.FileUtils;
import com.tencent.mtt.video.browser.export.wc.IQQBrowserContext;
import com.tencent.mtt.video.browser.export.wc.IWonderCacheTask;
import com.tencent.mtt.video.browser.export.wc.IWonderCacheTaskOwner;
import com.tencent.mtt.video.internal.wondercache.m3u8.M3u8Parser;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Caches an HLS playlist. A M3u8PlaylistDownloader fetches the playlist and serves reads while seekIndex is
 * -1; otherwise the listed segments are fetched by a SegmentDownloadManager. On completion a local
 * playlist pointing at the cached segment files is written.
 */
public class M3u8WonderCacheTask extends WonderCacheTaskBase
{
	private M3u8PlaylistDownloader downloader; 
	private SegmentDownloadManager segmentManager;	
	protected URI uri = null;	
	private int seekIndex;		
	private int retryCount;
	private double targetDuration = -1;
	
	/**
	 * Restores counters from config.dat, or writes a new one when none loads. A URL that
	 * URI.create rejects is tried again after encodeUrl. If that also fails, the task is marked
	 * failed and given a placeholder URI, so uri is still set.
	 */
	public M3u8WonderCacheTask(IQQBrowserContext context, String url, String finalCacheFile, String cacheRootDir) 
	{
		super(context, url, finalCacheFile, cacheRootDir);
		if(!loadConfig())
			saveConfig();
			
		CacheLog.debug("M3U8WonderCacheTask", "new M3U8CacheCacheTask: url="+url + ", fileName:"+finalCacheFile + ", filePath:"+cacheRootDir);
		try {
			uri = URI.create(url);
		} catch (IllegalArgumentException e) {
			try {
				uri = URI.create(encodeUrl(url));
			} catch (Exception e2) {
				CacheLog.error("M3U8WonderCacheTask", e2);
				uri = URI.create("wrong_url");
				setState(IWonderCacheTask.TaskState.State_Failed);
			}
		}
	}	
	
	/**
	 * Returns false and leaves the fields unchanged when config.dat does not load.
	 */
	protected boolean loadConfig() 
	{
		File file = new File(cacheDir, "config.dat");		
		boolean suc = false;
		WonderCacheTaskConfig cfg = new WonderCacheTaskConfig();
		if(cfg.loadConfig(file)) 
		{
			contentLength = cfg.totalSize;
			segmentCount = cfg.segmentCount;
			downloadedSegments = cfg.downloadedSegments;
			costTime = cfg.costTime;
			suc = true;
		}
		
		return suc;
	}

	@Override
	public final int getVideoType() 
	{
		return 1;
	}
	
	@Override
	public synchronized boolean start() 
	{
		boolean ret = super.start(); 
		// Without file caching the playlist download still starts below. Error code 2 reaches the
		// owners only if no playlist downloader exists yet or its retries are used up, because
		// notifyError retries first.
		if(!isUseFileCache()) 
		{
			notifyProgress(0, getDirectorySize(cacheFile), 0);
			notifyError(2, "");
		}
		if(!ret) 
		{
			CacheLog.debug("M3U8WonderCacheTask", "M3U8CacheCacheTask, start:"+uri+", ret:"+ret);
		} 
		else 
		{
			// Cancels a downloader left from an earlier start so only one fetches the playlist,
			// and restores the retry budget that notifyError uses.
			if(downloader != null)
				downloader.cancel();
			downloader = new M3u8PlaylistDownloader(this, uri, cacheDir);
			retryCount = 0;
			downloader.startM3u8Download();
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Sums file lengths one level deep. A missing or unlistable directory gives 0.
	 */
	private long getDirectorySize(File directory) 
	{
		long size = 0;
		if(directory.exists() && directory.listFiles() != null)
			for(File file : directory.listFiles()) 
			{
				size += file.length();
			}
		return size;
	}
	
	@Override
	public boolean canStartDownload() 
	{
		// Downloading can start only after setM3u8Segment has built the manager and it holds at
		// least one downloader.
		return (segmentManager != null && segmentManager.downloaders.size() > 0);
	}
		
	protected synchronized void setM3u8Segment(M3u8Parser parser, ArrayList<Segment> segments) 
	{
		CacheLog.debug("M3U8WonderCacheTask", "setM3U8Segment");
		// Kept for writeLocalM3u8, which truncates it to an int, so 9.6 is written as 9.
		// getParallelCount below reads master, which must be set by now.
		targetDuration = parser.targetDuration;
		segmentManager = new SegmentDownloadManager(this, segments);
		int maxThreadCount = getParallelCount();
		segmentManager.setMaxDownloadThread(maxThreadCount);
		// A segment seeked to before the playlist was parsed is fetched and read first.
		if(seekIndex > 0)
			segmentManager.setPriorityDownloadSegment(seekIndex);
		reportDownloadProgress();
		segmentManager.startDownloader();
	}
	
	@Override
	protected void onMasterChanged() 
	{
		// Reapplies the thread limit whenever the master changes: 3 downloaders if it supports
		// parallel download, otherwise 1. Before the playlist is parsed there is no manager, and
		// nothing happens.
		if(master != null && segmentManager != null) 
		{			
			int maxThreadCount = getParallelCount();
			segmentManager.setMaxDownloadThread(maxThreadCount);
		}
	}
	
	private int getParallelCount() 
	{
		return master.supportParallelDownload() ? 3 : 1;
	}
	
	protected void reportDownloadProgress() 
	{
		// All three figures come from the segment manager, which must already exist.
		long size = segmentManager.downloadedBytes;
		int percent = segmentManager.getCompletedPercent();
		int bufferPercent = segmentManager.getCachePercent();
		CacheLog.debug("M3U8WonderCacheTask", "update m3u8 segment download percent:" + percent + ","+size+","+bufferPercent);
		notifyProgress(percent, size, bufferPercent);
	}

	/**
	 * A segmentIndex of -1 switches reading to the playlist downloader's
	 * cache and halts segment downloads. An index of 0 or more moves that segment to the front,
	 * and the downloaders are rebalanced if less than 3% is buffered; before the playlist is parsed
	 * the index is only kept, for setM3u8Segment. position and mode are only
	 * logged, and the result is always 0.
	 */
	@Override
	public synchronized long seek(int segmentIndex, long position, int mode) 
	{
		CacheLog.debug("M3U8WonderCacheTask", "seek:" + segmentIndex + ", segPos=" + position);
		
		seekIndex = segmentIndex;
		
		if(seekIndex == -1 && downloader != null) 
			downloader.resetCache();
		
		if(seekIndex >= 0 && segmentManager != null) 
		{
			segmentManager.setPriorityDownloadSegment(segmentIndex);
			
			if(getBufferedPercent() < 3) 			
				segmentManager.adjustDownloader();
		} 
		else if(segmentManager != null) 
		{
			// Any negative index reaches this branch, not just -1, and every segment downloader
			// stops. Only -1 also resets the playlist cache above.
			segmentManager.stopAllDownloaders();
		}		
		
		return 0;
	}
	
	@Override
	public synchronized void pause(boolean byNetworkChange) 
	{
		super.pause(byNetworkChange);
		if(segmentManager != null)
			segmentManager.stopAllDownloaders();
		
		// Saves the counters so that a task built later on this cache directory restores them in
		// loadConfig.
		saveConfig();
	}
	
	@Override
	public synchronized void resume(boolean byNetworkChange) 
	{
		CacheLog.debug("M3U8WonderCacheTask", "resume:" + byNetworkChange);
		super.resume(byNetworkChange);
		startTime = System.currentTimeMillis();
		if(segmentManager != null)		
			segmentManager.startDownloader();
	}
	
	@Override
	public synchronized void resetState(boolean autoStart) 
	{
		// The reset is forwarded only for a downloading task with a parsed playlist. In any other
		// state the call does nothing.
		if(getState() == IWonderCacheTask.TaskState.State_Downloading && segmentManager != null) 
		{
			segmentManager.resetState(autoStart);
		}		
	}

	@Override
	public long getRemainingSize() 
	{
		// Fixed at -1 however much has been downloaded. isComplete below likewise always returns
		// false for this task.
		return -1;
	}
	
	@Override
	public boolean isComplete() 
	{
		return false;
	}

	@Override
	public synchronized int fillBuffer(byte[] bytes, int offset, int length) 
	{
		// While seekIndex is -1, reads come from the playlist downloader, which start must have
		// created. Otherwise reads go to the segment manager, and 0 is returned until the playlist
		// is parsed.
		if(seekIndex == -1) 
		{
			return downloader.read(bytes, offset, length);
		} 
		else 
		{
			return segmentManager != null ? segmentManager.fillBuffer(bytes, offset, length) : 0;
		}
	}
	
	@Override
	public synchronized void stop() 
	{
		// The task is marked stopped before downloads halt, so threads that test for State_Stop,
		// such as CreateFileThread, see it. The counters are then saved.
		setState(IWonderCacheTask.TaskState.State_Stop);
		
		if(segmentManager != null)
			segmentManager.stopAllDownloaders();
		
		saveConfig();
	}
	
	@Override
	public long getDownloadedSize() 
	{
		return segmentManager != null ? segmentManager.downloadedBytes : 0;
	}

	@Override
	public long getReadPos() 
	{
		return segmentManager != null ? segmentManager.getCurrentSegmentIndex() : -1;
	}
	
	@Override
	public synchronized int getProgress() 
	{
		return segmentManager != null ? segmentManager.getCompletedPercent() : 0;
	}
	
	@Override
	public synchronized int getBufferedPercent()
	{
		return segmentManager != null ? segmentManager.getCachePercent() : 0;
	}
	
	@Override
	public void setFinalCacheFile(String fileName)
	{
		super.setFinalCacheFile(fileName);
		// Naming the file after the task has already completed writes the local playlist at once.
		if(getState() == IWonderCacheTask.TaskState.State_Completed)
			finishCache();
	}
	
	public void finishCache() 
	{
		// A final name is required, because writeLocalM3u8 renames the playlist to it. Until one
		// is set the call does nothing.
		if(!TextUtils.isEmpty(finalCacheFile)) 
		{
			saveConfig();
			writeLocalM3u8();
			inDownloaderModel = 1;
		}
	}
	
	public void onSegmentDownloadError() 
	{
		CacheLog.debug("M3U8WonderCacheTask", "onSegmentDownloadError");
		if(downloader != null)
			downloader.clearCache();
	}
	
	public synchronized void writeLocalM3u8() 
	{		
		// contentLength becomes the bytes downloaded by the segment manager, not a length reported
		// by the server.
		contentLength = getDownloadedSize();
		
		File localM3u8 = getM3u8File(cacheDir);
		
		// A leftover 0.lm3u8 is deleted first. writeHeader writes at offset 0 and every later
		// write appends at the end, so stale lines would otherwise remain.
		if(localM3u8.exists()) 
			localM3u8.delete();
		
		RandomAccessFile randomFile = null;
		try 
		{
			CacheLog.debug("M3U8WonderCacheTask", "writeLocalM3U8() have downloaded all TSs now create localm3u8");
			randomFile = createM3u8File();
			writeHeader(randomFile);
			writeTargetDuration(randomFile, (int)targetDuration);
			SparseArray<Segment> segArray = segmentManager.segments;

			// get(i) looks up by key, not by position, so the loop visits keys 0 through size-1 in
			// order.
			for(int i = 0; i < segArray.size(); i++) 
			{				
				Segment seg = segArray.get(i);
				// Segments not yet cached are left out, so a partial download gives a shorter
				// local list.
				if(seg.status != Segment.STATUS_CACHED) 
				{
					CacheLog.debug("M3U8WonderCacheTask", "jerry wrong in write M3u8LocalFile !!!!");
					continue;
				}
				
				writeSegmentEntry(randomFile, seg);
			}
			writeEndList(randomFile);
			
			File renamedFile = new File(cacheRootDir, finalCacheFile);
			localM3u8.renameTo(renamedFile);
			CacheLog.debug("M3U8WonderCacheTask", "renameLocalM3U8 m3u8File = " + renamedFile.getPath());
		} catch(IOException e) 
		{
			CacheLog.error("M3U8WonderCacheTask", e);
			// On a write error the partial playlist is deleted, and the finally block still closes
			// the file.
			if(localM3u8.exists()) 
				localM3u8.delete();
			return;
		} finally 
		{
			FileUtils.closeQuietly(randomFile);
		}
    }
	
	public File getM3u8File(String cacheDir)
	{
		return new File(cacheDir, "0.lm3u8");
	}
	
	private RandomAccessFile createM3u8File() throws IOException 
	{
        (new File(cacheDir)).mkdirs();
        
        File m3u8File = getM3u8File(cacheDir);
        RandomAccessFile randomFile = null;

        if(m3u8File != null && !m3u8File.exists())
        	m3u8File.createNewFile();

        randomFile = new RandomAccessFile(m3u8File, "rw");

        return randomFile;
    }
	
    public static void writeHeader(RandomAccessFile randomFile) throws IOException 
    {
        // Writes at offset 0, so it must run first. The other write helpers append at the current
        // end of the file.
        byte[] value = "#EXTM3U\n".getBytes("UTF-8");

        randomFile.seek(0);
        randomFile.write(value);
    }
    
	public static void writeEndList(RandomAccessFile randomFile) throws IOException 
	{
		byte[] value = "#EXT-X-ENDLIST\n".getBytes("UTF-8");
		randomFile.seek(randomFile.length());
		randomFile.write(value);
	}
	
	public static void writeTargetDuration(RandomAccessFile randomFile, int duration) throws IOException 
	{
		String targetDuration = "#EXT-X-TARGETDURATION:" + duration + "\n";
		randomFile.seek(randomFile.length());
		randomFile.write(targetDuration.getBytes("UTF-8"));
	}
	
	public static void writeSegmentEntry(RandomAccessFile randomFile, Segment segment) throws IOException 
	{
		String uri = new File(segment.cacheDir, segment.fileName).getAbsolutePath();
		String duration = (segment.tag != null && !TextUtils.isEmpty(segment.tag)) ? "#EXTINF:" + segment.tag + ",\nfile://" + uri.toString() + "\n" :
							"#EXTINF:" + segment.duration + ",\nfile://" + uri.toString() + "\n";
		randomFile.seek(randomFile.length());
		randomFile.write(duration.getBytes("UTF-8"));
	}
	
	/**
	 * Copies the config with its counters zeroed, plus a few files: the playlist named after the
	 * source directory minus its first character, 0.ts, and the segments at position-1 and
	 * position. Position 5 copies 4.ts and 5.ts, position 1 copies only 1.ts besides 0.ts, and
	 * position 0 copies neither. A file is skipped if it is missing, empty, or 4194304 bytes or
	 * larger. Nothing is copied if the source config does not load.
	 */
	public static void transferCache(File srcM3u8CacheDir, File m3u8SaveDir, long position) 
	{
		File m3u8File = new File(srcM3u8CacheDir, "config.dat");			
		WonderCacheTaskConfig cfg = new WonderCacheTaskConfig();
		if(cfg.loadConfig(m3u8File)) 
		{
			cfg.segmentCount = 0;
			cfg.downloadedSize = 0;
			cfg.downloadedSegments = 0;
			cfg.costTime = 0;
			
			CacheLog.debug("M3U8WonderCacheTask", "transferCache m3u8 position: " + position);
			String[] filenames = {srcM3u8CacheDir.getName().substring(1) + ".m3u8", "0.ts", "", ""};
			if(position - 1 > 0)
				filenames[2] = Long.toString(position - 1) + ".ts";
			if(position > 0)
				filenames[3] = Long.toString(position) + ".ts";
			
			int length = filenames.length;
			for(int i = 0; i < length; i++) 
			{
				String filename = filenames[i];
				if(TextUtils.isEmpty(filename)) 
					continue;
				
				File srcFile = new File(srcM3u8CacheDir, filename);
				File desFile = new File(m3u8SaveDir, filename);
				
				if(srcFile.exists() && srcFile.length() > 0 && srcFile.length() < 4194304) 
				{				
					if(transferFileRange(srcFile, desFile, 0L, srcFile.length())) 
						CacheLog.debug("M3U8WonderCacheTask", "transferCache m3u8 success " + "srcFile: " + srcFile.getAbsolutePath() + ", destFile:" + desFile.getAbsolutePath());
					else 
						CacheLog.debug("M3U8WonderCacheTask", "transferCache m3u8 failed " + "srcFile: " + srcFile.getAbsolutePath() + ", destFile:" + desFile.getAbsolutePath());
				}
			}
			
			cfg.saveConfig(new File(m3u8SaveDir, "config.dat"));
		}
	}
	
	/**
	 * Keeps letters, digits and :/=?&%. unchanged, so existing %XX escapes pass through. Every
	 * other char is encoded on its own as UTF-8: a space becomes "%20" and "中" becomes "%E4%B8%AD".
	 */
	public static String encodeUrl(String originUrl) 
	{
		StringBuffer encodedUrl = new StringBuffer();
		for(int i = 0; i < originUrl.length(); i++) 
		{
			char ch = originUrl.charAt(i);
			if((ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || ":/=?&%.".indexOf(ch) >= 0) 
			{
				encodedUrl.append(ch);
			} 
			else 
			{
				try 
				{
					encodedUrl.append(URLEncoder.encode(ch + "", "utf-8").replace("+", "%20"));
					continue;
				} 
				catch(UnsupportedEncodingException e2) 
				{
					encodedUrl.append(ch);
				}
			}
		}
		return encodedUrl.toString();
	}
	
	@Override
	protected synchronized void notifyError(int errorCode, String msg)
	{
		CacheLog.debug("M3U8WonderCacheTask", "onCacheError errorCode="+errorCode+",msg="+msg);
		CacheLog.debug("M3U8WonderCacheTask", "onCacheError tryTimes="+retryCount);
		
		// While a playlist downloader exists, each error restarts its download, up to three times
		// per start. After that, or before any downloader exists, the error goes to the owners.
		// The owners are iterated over a copy, so an owner that unregisters during onCacheError
		// does not disturb the loop.
		if(downloader != null && retryCount < 3)	
		{
			retryCount++;
			downloader.startM3u8Download();
		}
		else		
		{
			LinkedList<IWonderCacheTaskOwner> ownersclone = new LinkedList<IWonderCacheTaskOwner>(owners);
			for(IWonderCacheTaskOwner owner : ownersclone)
				owner.onCacheError(this, errorCode, msg);
		}

	}
}
