/*
 * Streams a URL through a fixed-size RingBuffer in memory instead of a file. One IHttpDownloader
 * pushes bytes in through the listener callbacks, and fillBuffer drains them for the player. seek
 * either skips ahead within the buffered window or restarts the download at the new offset.
 * seekOffset is where the current download began, bytesRead is what the player has consumed since
 * then, and downloadedBytes is what has been written since then. Progress, error and completion
 * callbacks from a downloader in STOPPED state are ignored.
 */
package com.tencent.mtt.video.internal.wondercache;

import com.tencent.mtt.video.browser.export.wc.IHttpDownloader;
import com.tencent.mtt.video.browser.export.wc.IQQBrowserContext;
import com.tencent.mtt.video.browser.export.wc.IWonderCacheTask;

public class MemoryWonderCacheTask extends WonderCacheTaskBase implements IHttpDownloader.IHttpDownloaderListener  
{
	private IHttpDownloader downloader;
	
	private RingBuffer buffer;
	
	private long seekOffset;
	
	private long bytesRead = 0;
	
	private long downloadedBytes = 0;
	
	private long lastReportedBytes = 0;
	
	private String cookie;
	
	public MemoryWonderCacheTask(IQQBrowserContext context, String url, int bufferSize) 
	{
		super(context, url);
		useFileCache = false;
		buffer = new RingBuffer(bufferSize);
	}

	public MemoryWonderCacheTask(IQQBrowserContext context, String url) 
	{
		this(context, url, 2 * 1024 * 1024);
	}
	
	public void setCookie(String cookie) 
	{
		this.cookie = cookie;
	}
	
	@Override
	public int getVideoType()
	{
		return -1;
	}

	@Override
	public long getRemainingSize() 
	{
		return 0;
	}

	@Override
	public boolean isComplete() 
	{
		return getState() == IWonderCacheTask.TaskState.State_Completed;
	}

	@Override
	public boolean canStartDownload() 
	{
		return downloader != null && downloader.getDownloadState() == IHttpDownloader.DownloaderState.CONNECTED;
	}

	@Override
	public synchronized long seek(int segmentIndex, long position, int mode) 
	{
		CacheLog.debug("MemoryWonderCacheTask", "Seek:" + position + ", whence=" + mode);
		// Fast path for a target between the read position and the end of the downloaded data. For
		// example, seekOffset 1000, bytesRead 200 and downloadedBytes 800 accept positions 1200 to
		// 1799 by skipping position-1200 buffered bytes. Backward or distant seeks restart the
		// download.
		if(downloader != null && seekOffset + bytesRead <= position && seekOffset + downloadedBytes > position) 
		{
			int skipBytes = (int)(position - seekOffset - bytesRead);
			buffer.skip(skipBytes);
			bytesRead = position - seekOffset;			
		} 
		else 
		{
			if(downloader != null) 
			{
				downloader.stop();
				downloader = null;
			}			
			// bytesRead is zeroed before start, which adds it to seekOffset, so the new download
			// begins exactly at position.
			seekOffset = position;
			bytesRead = 0;
			downloadedBytes = 0;
			start();
		}
		return position;
	}

	@Override
	public synchronized int fillBuffer(byte[] buffer, int offset, int length) 
	{
		int ret = this.buffer.read(buffer, offset, length);
		if(ret > 0) bytesRead += ret;
		// An empty buffer returns 0 while downloading, -1 once completed and -2 once failed, so
		// callers can tell waiting apart from end of stream and from error.
		if(ret == 0 && getState() == IWonderCacheTask.TaskState.State_Completed)
			ret = -1;
		else if(ret == 0 && getState() == IWonderCacheTask.TaskState.State_Failed)
			ret = -2;
		return ret;
	}

	@Override
	public synchronized boolean start() 
	{
		CacheLog.debug("MemoryWonderCacheTask", "start url:" + url + ", seekOffset=" + seekOffset);
		setState(IWonderCacheTask.TaskState.State_Downloading);
		// The buffer is cleared before the new request so that bytes from the old offset are never
		// read. The download therefore restarts at the first unread byte.
		buffer.reset();
		seekOffset += bytesRead;
		bytesRead = 0;
		downloadedBytes = 0;
		
		if(downloader != null) 
		{
			downloader.stop();
			downloader = null;
		}
		
		IHttpDownloader downloader2 = context.createDownloader(url, seekOffset + downloadedBytes, -1);
		// UA, cookie and private-browsing flag are applied only when a master is set. The cookie
		// comes from setCookie.
		if(master != null) 
		{
			downloader2.setUa(master.getUA());
			downloader2.setCookie(cookie);
			downloader2.setPrivateBrowsing(master.getPrivateBrowsing(url));
		}
		downloader = downloader2;
		downloader.setListener(this);
		downloader.startDownload();		
		return true;
	}
	
	@Override
	public synchronized void pause(boolean byNetworkChange) 
	{
		CacheLog.debug("MemoryWonderCacheTask", "pause:" + byNetworkChange);
		super.pause(byNetworkChange);
		if(downloader != null) 
		{
			downloader.stop();
			downloader = null;
		}
	}
	
	@Override
	public synchronized void resume(boolean byNetworkChange) 
	{
		CacheLog.debug("MemoryWonderCacheTask", "resume:" + byNetworkChange);
		// Does nothing if a download is already running or the task is complete. Otherwise start
		// reopens the stream at the first unread byte.
		if((getState() == IWonderCacheTask.TaskState.State_Downloading && downloader != null) || getState() == IWonderCacheTask.TaskState.State_Completed)
			return;
		
		super.resume(byNetworkChange);
		start();
	}
	
	@Override
	public synchronized void resetState(boolean autoStart) 
	{
		// Only a failed task is revived. Without autoStart the failed download is dropped, so
		// that resume starts a new one.
		if(getState() == IWonderCacheTask.TaskState.State_Failed) 
		{
			setState(IWonderCacheTask.TaskState.State_Downloading);
			if(autoStart)
				start();
			else
				downloader = null;
		}
	}
	
	@Override
	public synchronized void stop() 
	{
		CacheLog.debug("MemoryWonderCacheTask", "stop");
		setState(IWonderCacheTask.TaskState.State_Stop);
		if(downloader != null) 
		{
			downloader.stop();
			downloader = null;
		}
	}

	@Override
	public synchronized void onError(IHttpDownloader ownerDl, int errorCode, String errorMsg) 
	{
		if(ownerDl.getDownloadState() == IHttpDownloader.DownloaderState.STOPPED) return;
		
		CacheLog.debug("MemoryWonderCacheTask", "onError:" + errorCode + ", msg="+errorMsg);
		setState(IWonderCacheTask.TaskState.State_Failed);
		notifyError(errorCode, errorMsg);
	}

	@Override
	public synchronized int onDownloadProgress(IHttpDownloader ownerDl, byte[] data, int offset, int length, long startPos) 
	{
		
		if(ownerDl.getDownloadState() == IHttpDownloader.DownloaderState.STOPPED) return -1;
		
		// A full buffer may accept fewer bytes than offered. Only the accepted count is added and
		// returned to the downloader.
		int wroteLen = buffer.write(data, offset, length);
		downloadedBytes += wroteLen;
		int percent = 0;
		if(contentLength > 0)
			percent = (int)(downloadedBytes * 100 / contentLength);
		// Listeners are notified only after more than 40 KiB since the last report. The percent
		// stays 0 while contentLength is 0 or less.
		if(downloadedBytes - lastReportedBytes > 40 * 1024) 
		{
			notifyProgress(percent, downloadedBytes, percent);
			lastReportedBytes = downloadedBytes;
		}
		return wroteLen;
	}

	@Override
	public synchronized void onDownloadCompleted(IHttpDownloader ownerDl) 
	{
		if(ownerDl.getDownloadState() == IHttpDownloader.DownloaderState.STOPPED) return;
		
		CacheLog.debug("MemoryWonderCacheTask", "onDownloadCompleted:");
		setState(IWonderCacheTask.TaskState.State_Completed);
		notifyCompletion(downloadedBytes, contentLength, false);
	}

	@Override
	public synchronized void onConnected(IHttpDownloader ownerDl, long connectTime) 
	{
		latestConnectTime = connectTime;
		// -2 means the connection was cancelled
		if(connectTime == -2)
			return;
		
		CacheLog.debug("MemoryWonderCacheTask", "onConnected");
		// A new connection resets the written-byte and reporting counters and refreshes status,
		// length, range support and redirect URL before notifyInfo. Range support counts as
		// present whenever an Accept-Ranges header exists.
		downloadedBytes = 0;
		lastReportedBytes = 0;
		httpStatus = ownerDl.getHttpCode();
		contentLength = ownerDl.getConentLength();
		supportResume = ownerDl.getHttpHeader("Accept-Ranges") != null;
		jumpUrl = ownerDl.getJumpUrl();
	
		latestConnectTime = connectTime;		
		
		notifyInfo();	
	}
	
	@Override
	public long getDownloadedSize() 
	{
		return downloadedBytes;
	}

	@Override
	public int getBufferedPercent() 
	{
		return 0;
	}
}
