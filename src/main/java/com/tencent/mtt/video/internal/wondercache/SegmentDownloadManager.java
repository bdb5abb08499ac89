/*
 * Schedules downloads of a playlist's segments for one cache task and serves playback reads from
 * the segment being played. startDownloader and adjustDownloader ask findNextSegment for work and
 * start one IHttpDownloader per segment, with the Segment attached to it. The downloader callbacks
 * run under the task's lock: they write chunks into the segment's storage, and on completion or
 * error they update its status and either start the next segment or report to the task. fillBuffer
 * reads from currentSegment, creating its storage on demand, and steps to the next segment at end
 * of data. In file-cache mode, downloading pauses once three consecutive segments from the current
 * one are cached.
 */
package com.tencent.mtt.video.internal.wondercache;

import android.util.SparseArray;

import com.tencent.mtt.video.browser.export.wc.IHttpDownloader;
import com.tencent.mtt.video.browser.export.wc.IWonderCacheTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class SegmentDownloadManager implements IHttpDownloader.IHttpDownloaderListener{
	/**
	 * The task is also the lock object that every downloader callback and CacheChecker synchronize
	 * on.
	 */
	M3u8WonderCacheTask task;
	/**
	 * Keyed by Segment.index, but most loops look segments up by position 0..size()-1, so the
	 * indices handed in are expected to run from 0 without gaps.
	 */
	protected SparseArray<Segment> segments = new SparseArray<Segment>();
	/**
	 * Active downloaders only. Each one carries its Segment as attach object, and the callbacks
	 * remove it when it completes or fails.
	 */
	protected ArrayList<IHttpDownloader> downloaders = new ArrayList<IHttpDownloader>();
	
	/**
	 * Caps downloaders.size() in the fill loops. At 1, adjustDownloader keeps only the priority
	 * segment's downloader.
	 */
	private int maxThreads = 1;
	/**
	 * Start point of findNextSegment's wrap-around scan. switchToNextSegment moves it along with
	 * playback.
	 */
	private int priorityIndex = 0;
	/**
	 * Set by startDownloader and cleared by stopAllDownloaders. setMaxDownloadThread re-plans only
	 * while it is true.
	 */
	private boolean running;
	/**
	 * The segment that fillBuffer reads from. It stays null until setPriorityDownloadSegment or
	 * the first fillBuffer sets it.
	 */
	private Segment currentSegment;
	/**
	 * Time of the last notifyProgress, used to limit progress reports to one per second.
	 */
	private long lastReportTime = 0;
	
	/**
	 * Incremented only in file-cache mode, by onSegmentFinished.
	 */
	protected int completedSegments;
	protected long downloadedBytes;
	
	public SegmentDownloadManager(M3u8WonderCacheTask task, ArrayList<Segment> segs){
		this.task = task;
		
		for(Segment seg : segs){
			segments.append(seg.index, seg);
		}
	}
	
	/**
	 * Passing the current value does nothing. A new value takes effect at once only while
	 * downloads are running.
	 */
	public void setMaxDownloadThread(int num){
		CacheLog.debug("M3U8WonderCacheTask", "setMaxDownloadThread:"+num);
		if(maxThreads == num){
			return;
		}
		
		maxThreads = num;
		if(running){
			adjustDownloader();	
		}
	}
	
	public void setPriorityDownloadSegment(int index){
		CacheLog.debug("M3U8WonderCacheTask", "setPriorityDonwloadSegment:"+index+"/"+segments.size());
		//Reset current segment unless it is still downloading
		if(currentSegment != null){
			// Moving to another index stops every downloader, which turns their segments back to
			// IDLE.
			if(currentSegment.index != index){
				stopAllDownloaders();
			}
			// The old current segment, now IDLE unless it is still downloading the same index,
			// loses its storage. An index outside the array leaves currentSegment null.
			if(currentSegment.status != Segment.STATUS_DOWNLOADING){
				currentSegment.closeCache();
				currentSegment.status = Segment.STATUS_IDLE;
			}
		}
		this.priorityIndex = index;
		currentSegment = segments.get(priorityIndex);
	}
	
	//Adjust downloader count and priority downloader
	public void adjustDownloader(){
		CacheLog.debug("M3U8WonderCacheTask", "adjustDownloader");
		// While the task is paused, no downloader is stopped or started.
		if (task.getState() == IWonderCacheTask.TaskState.State_Pause
				|| task.getState() == IWonderCacheTask.TaskState.State_Pause_NETWORKCHANGED)
		{
			CacheLog.debug("M3U8WonderCacheTask",
					"adjustDownloader, cacheTask paused:" + task.getState());
			return;
		}

		// Memory-cache mode keeps a single downloader, for the current segment. The others are
		// stopped and set to IDLE so they can be picked again later. A current segment that is not
		// DOWNLOADING is then started, and that includes a CACHED one.
		if (!task.isUseFileCache()) {
			Iterator<IHttpDownloader> iter = downloaders.iterator();
			while(iter.hasNext()){
				IHttpDownloader downloader = iter.next();
				Segment seg = (Segment) downloader.getAttachObject();
				if (seg == currentSegment) {
					continue;
				}
				CacheLog.debug("M3U8WonderCacheTask", "adjustDownloader stop downloader of segment:"+seg.index);
				downloader.stop();
				seg.status = Segment.STATUS_IDLE;
				iter.remove();
			}
			if (currentSegment != null && currentSegment.status != Segment.STATUS_DOWNLOADING) {
				startDownloadSegment(currentSegment);
			}
			return;
		}

		// With several threads allowed, the list is only topped up to maxThreads. Nothing already
		// running is stopped.
		if (maxThreads != 1) {
			while(downloaders.size() < maxThreads){
				Segment seg = findNextSegment();
				if(seg == null || !startDownloadSegment(seg)){
					break;
				}
			}
			return;
		}
		
		//Stop downloaders of segments other than the priority one
		Iterator<IHttpDownloader> iter = downloaders.iterator();
		// Single-thread mode: every downloader not at priorityIndex is dropped, and
		// startDownloader then fills the freed slot through findNextSegment.
		while(iter.hasNext()){
			IHttpDownloader downloader = iter.next();
			Segment seg = (Segment) downloader.getAttachObject();
			if(seg.index != priorityIndex){
				CacheLog.debug("M3U8WonderCacheTask", "adjustDownloader stop downloader of segment:"+seg.index);
				downloader.stop();
				seg.status = Segment.STATUS_IDLE;
				iter.remove();
			}
		}
		startDownloader();
		return;
	}

	/**
	 * Read-ahead limit in file-cache mode: downloading pauses once this many consecutive segments
	 * are cached.
	 */
	final static int FILE_CACHE_SEGMENT_THRESHOLD = 3; // 预缓存3个segment后则停止下载
	/**
	 * Counts consecutive CACHED segments starting with the current one itself, stopping at the
	 * limit. Example: current 5, with 5 and 6 cached and 7 downloading, gives 2. A null or
	 * uncached current segment gives 0.
	 */
	private int countCachedAhead(){
		int count = 0;
		if (currentSegment != null) {
			for (int i = currentSegment.index; i < segments.size(); i++) {
				Segment seg = segments.get(i);
				if (seg.status != Segment.STATUS_CACHED){
					break;
				}
				count++;
				
				if (count >= FILE_CACHE_SEGMENT_THRESHOLD ) /////缓存超出预期上限
					break;
			}
		}
		
		return count;
	}
	
	/**
	 * Returns false only when the task is paused or the segment has no URL. Otherwise the segment
	 * is set to DOWNLOADING and a new downloader is listed and started.
	 */
	private boolean startDownloadSegment(Segment s){
		if (task.getState() == IWonderCacheTask.TaskState.State_Pause
				|| task.getState() == IWonderCacheTask.TaskState.State_Pause_NETWORKCHANGED) {
			CacheLog.debug("M3U8WonderCacheTask",
					"startDownloadSegment,cacheTask paused:" + task.getState());
			return false;
		}
		if (s.url == null) {
			return false;
		}
		if (!s.url.startsWith("file:/")) {
			try {
				// The resolved absolute form replaces s.url, so later restarts skip this step.
				s.url = task.uri.resolve(s.url).toString(); // 转为绝对路径
			} catch (Exception e) {
				CacheLog.error("M3U8WonderCacheTask", e);
				// If resolving throws, a path starting with "/" is prefixed with http, the task's
				// host, and ":port" unless the port is 80 or -1. Any other relative URL is kept as
				// it is.
				if (s.url.startsWith("/")) {
					String absoluteUrl = "http://" + task.uri.getHost();
					if (task.uri.getPort() != 80 && task.uri.getPort() != -1)
						absoluteUrl += ":" + task.uri.getPort();
					absoluteUrl += s.url;
					s.url = absoluteUrl;
				}
			}
		}

		CacheLog.debug("M3U8WonderCacheTask", "startDownloadSegment:"
				+ s.index);
		if (this.currentSegment != null) {
			CacheLog.debug("M3U8WonderCacheTask",
					"startDownloadSegment fillBufferSegment:"
							+ this.currentSegment.index);
		}
		// Any earlier storage is discarded before the restart, so a memory cache loses its bytes.
		// Setting DOWNLOADING before the downloader exists keeps findNextSegment from picking this
		// segment again.
		s.closeCache();
		s.cachedBytes = 0;
		s.status = Segment.STATUS_DOWNLOADING;

		// create segment downloader
		IHttpDownloader segDownloader = task.context
				.createDownloader(s.url, 0, -1);

		segDownloader.setAttachObject(s);

		segDownloader.setListener(this);
		segDownloader.setUa(task.master.getUA());
		segDownloader.setPrivateBrowsing(task.master
				.getPrivateBrowsing(task.url));
		// Gives the downloader a way to find out, under the task lock, whether the segment already
		// exists as a local file.
		segDownloader.setDownloaderCacheChecker(new CacheChecker(this, s, segDownloader));

		// The downloader is listed before it starts, so the cap checks in the fill loops already
		// count it.
		downloaders.add(segDownloader);
		// Start downloading
		segDownloader.startDownload();

		return true;
	}
	
	/**
	 * Integer percentage of segments finished in file-cache mode. Example: 3 of 8 gives 37. With
	 * no segments the division throws ArithmeticException.
	 */
	public int getCompletedPercent(){
		return completedSegments * 100 / segments.size();
	}
	
	/**
	 * Non-zero only when there is no current segment or it is CACHED. It then finds the last index
	 * in the run of CACHED segments from priorityIndex and returns (last+1)*100/n. Example: 10
	 * segments, priorityIndex 2, segments 2 to 4 cached and 5 not: 5*100/10 = 50.
	 */
	public int getCachePercent(){
		int progress = 0;
		if ((currentSegment == null || currentSegment.status == Segment.STATUS_CACHED)) {

			int maxIndex = priorityIndex;
			for (int i = priorityIndex; i < segments.size(); i++) {
				Segment seg = segments.get(i);
				if (seg.status != Segment.STATUS_CACHED)
					break;
				maxIndex = seg.index;
			}
			progress = maxIndex >= 0 ? ((maxIndex + 1) * 100 / segments.size()) : 0;
			if (progress > 100)
				progress = 100;
		}
		return progress;
	}
	
	//------ Download logic----------------------//

	public void startDownloader(){
		CacheLog.debug("M3U8WonderCacheTask", "startDownloader");
		if (task.getState() == IWonderCacheTask.TaskState.State_Pause
				|| task.getState() == IWonderCacheTask.TaskState.State_Pause_NETWORKCHANGED) {
			CacheLog.debug("M3U8WonderCacheTask",
					"startDownloader, cacheTask paused:" + task.getState());
			return;
		}
		// Marked running before the loop, so setMaxDownloadThread re-plans even if nothing could
		// be started.
		running = true;
		
		while(downloaders.size() < maxThreads){
			Segment seg = findNextSegment();
			if(seg == null || !startDownloadSegment(seg)){
				break;
			}
		}
		// An empty list after the fill loop is treated as completion and reported through
		// onAllSegmentsCached.
		if(downloaders.isEmpty()){
			onAllSegmentsCached();
		}
	}
	
	/**
	 * Only FAILED segments are reset to IDLE, with their storage closed. errorCount is kept. A
	 * restart happens only when no downloader is active.
	 */
	public void resetState(boolean autoStart){
		CacheLog.debug("M3U8WonderCacheTask", "resetState:"+autoStart);
		
		int count = segments.size();
		for (int i = 0; i < count; i++) {
			Segment segment = segments.get(i);
			if (segment.status == Segment.STATUS_FAILED) {
				segment.closeCache();
				segment.status = Segment.STATUS_IDLE;
			}
		}
		
		if(autoStart && downloaders.isEmpty()){
			startDownloader();
		}
	}
	
	/**
	 * Starts at most one segment, and the result of startDownloadSegment is not checked.
	 * Completion is reported only when there is nothing left to pick and nothing is still running.
	 */
	private void startNextDownloader(){
		CacheLog.debug("M3U8WonderCacheTask", "startDownloaderNextSegment");		
		Segment seg = findNextSegment();
		if(seg != null)	{
			startDownloadSegment(seg);
			CacheLog.debug("M3U8WonderCacheTask", "Begin to download next segement:"+seg.index+", downloader count:"+downloaders.size());
		} else if (downloaders.isEmpty()) {
			onAllSegmentsCached();	
		} 
	}
	
	/**
	 * An IDLE current segment comes first. Otherwise the scan starts at priorityIndex and wraps
	 * around: with 5 segments and priorityIndex 3 the order is 3, 4, 0, 1, 2. The first segment
	 * that is IDLE or FAILED is returned, so failed segments are retried. null means every segment
	 * is DOWNLOADING or CACHED.
	 */
	private Segment findNextSegment(){
		Segment nextSegment;
		// 先检查下当前segment的状态
		if(currentSegment != null && currentSegment.status == Segment.STATUS_IDLE){ 
			nextSegment = currentSegment;
		} else {
			int total = segments.size();
			for(int i = 0; i < total; i++){
				int index = (priorityIndex+i)%total;
				nextSegment = segments.get(index);
				if(nextSegment.status != Segment.STATUS_DOWNLOADING && nextSegment.status != Segment.STATUS_CACHED){
					return nextSegment;
				}
			}
			return null;		   
		}
		return nextSegment;
	}
	
	/**
	 * Every segment with a downloader goes back to IDLE but keeps its storage. The list is cleared
	 * after the loop, not inside it.
	 */
	public void stopAllDownloaders(){
		CacheLog.debug("M3U8WonderCacheTask", "Stop all downloaders");
		running = false;
		Iterator<IHttpDownloader> iter = downloaders.iterator();
		while(iter.hasNext()){
			IHttpDownloader downloader = iter.next();
			downloader.stop();
			
			Segment seg = (Segment)downloader.getAttachObject();
			seg.status = Segment.STATUS_IDLE;
			
			CacheLog.debug("M3U8WonderCacheTask", "Stop segmentDownloader:"+seg.index);
		}
		downloaders.clear();
	}
	
	/**
	 * downloadedBytes is passed as both the downloaded and the total size.
	 */
	private void onAllSegmentsCached(){
		CacheLog.debug("M3U8WonderCacheTask", "onDownloaderCompleted: all segement is cached："+task.uri);
		task.finishCache();
		task.notifyCompletion(downloadedBytes, downloadedBytes, true);
	}
	
	/**
	 * Called under the task lock from onDownloadCompleted. It counts the segment, releases it, and
	 * in file-cache mode decides whether to read further ahead or report completion.
	 */
	private void onSegmentFinished(IHttpDownloader downloader){
		Segment segment = (Segment) downloader.getAttachObject();
		segment.status = Segment.STATUS_CACHED;

		if(task.isUseFileCache()){
			completedSegments ++;

			// Bytes that arrived through onDownloadProgress were already added there. Only a
			// segment the downloader reports as served from the local file adds its whole size
			// here.
			if (downloader.isFileCached()) { // count bytes of a segment served from the local cache
				downloadedBytes += segment.cachedBytes;
			}
		}

		downloaders.remove(downloader);
		
		//Close cache of a segment that is not being read
		if(segment != currentSegment){
			// The current segment keeps its storage because fillBuffer reads from it.
			segment.closeCache();
		}

		if (task.isUseFileCache()) {

			// 检查当前索引之后是否已经有3个被缓存,如果没有的话，应该启动新的下载线程，再次开始下载
			if ((segment.index < segments.size() - 1)) {

				// Another segment starts only when the finished one is not the last and fewer than
				// three are cached ahead of playback.
				if (countCachedAhead() < FILE_CACHE_SEGMENT_THRESHOLD) {
					startNextDownloader();
				}
			}
			// the segment that finished last may be any one, and the cached-ahead limit may hold
			if (downloaders.isEmpty() && findNextSegment() == null
					&& task.getState() != IWonderCacheTask.TaskState.State_Completed) {
				// Completion is checked on every finish because any segment can be the last to
				// end. It is skipped once the task already reports State_Completed.
				onAllSegmentsCached();
			}
		}

		task.reportDownloadProgress();
	}
	
	public int getCurrentSegmentIndex(){
		return currentSegment != null ? currentSegment.index : -1;
	}
	
	/**
	 * Return codes: a positive byte count; 0 for no data yet, so call again; -1 at the end of the
	 * last segment; -2 for an unrecoverable error.
	 */
	public int fillBuffer(byte[] buf,int off,int pktLen) {
		int cnt = -1;
		if (currentSegment == null) {
			// First call: the priority segment becomes current. FAILED gives -2. IDLE starts a
			// download and returns 0. Any other state recurses once, now through the read branch.
			currentSegment = segments.get(priorityIndex);
			int status = currentSegment.status;
			if(status == Segment.STATUS_FAILED){ //Segment download failed
				cnt = -2;
			}else if(status == Segment.STATUS_IDLE){
				adjustDownloader();	
				cnt = 0;
			}else{ 
				cnt = fillBuffer(buf, off, pktLen);
			}
			return cnt;
		} else {
			try {
				if (currentSegment.storage == null) {
					// Storage is created on first read. createCache reads a complete final file if
					// one exists, and otherwise picks a file or memory cache from the disk-space
					// check.
					currentSegment.createCache(task.hasEnoughDiskSpace());
				}
				cnt = currentSegment.read(buf, off, pktLen);
			} catch (IOException e) {
				CacheLog.error("M3U8WonderCacheTask", e);
				cnt = -2;
				return cnt;
			}
			if (cnt > 0)
				return cnt;
			if (cnt == 0) { // no data available yet
				if (currentSegment.status == Segment.STATUS_FAILED) {
					// download error occurs
					if (currentSegment.errorCount > 3) {
						CacheLog.debug("M3U8WonderCacheTask",
								"fillBufferSegment error");
						// errorCount is raised by onError. Failures that leave it at 1, 2 or 3
						// each trigger a retry, and the one that brings it to 4 returns -2.
						return -2;
					} else {
						CacheLog.debug("M3U8WonderCacheTask",
								"fillBufferSegment error, retry:"
										+ currentSegment.errorCount);
						// The retry stops all downloaders and sets the current segment to IDLE, so
						// findNextSegment in startDownloader picks it first.
						stopAllDownloaders();
						currentSegment.status = Segment.STATUS_IDLE;
						startDownloader();
					}
				} else if (currentSegment.status == Segment.STATUS_IDLE) {
					// This segment has been closed, download it again
					CacheLog.debug("M3U8WonderCacheTask",
							"fillBufferSegment.status="+ currentSegment.status);
					// An IDLE current segment, for example after stopAllDownloaders, is downloaded
					// again directly. This path does not count against errorCount.
					startDownloadSegment(currentSegment);
				}
				return 0;
			}
			// end of segment
			if (switchToNextSegment()) {
				
				//保证下载3个，继续store
				if (countCachedAhead() < FILE_CACHE_SEGMENT_THRESHOLD
						&& currentSegment.index < segments.size() - 1) {
					
					// After moving to the next segment, reading ahead resumes if fewer than three
					// are cached and this is not the last segment. The new segment's storage is
					// opened on the next call.
					adjustDownloader();
				}
				return 0;
			} else {
				CacheLog.debug("M3U8WonderCacheTask", "fillBuffer read end");
				// -1 is returned only at the end of the last segment.
				return -1;
			}
		}
	}
	
	/**
	 * Closes the finished segment. A memory-cached one goes back to IDLE with 0 bytes, so
	 * revisiting it downloads it again. The next segment becomes current and the priority one. At
	 * the last segment nothing changes and false is returned.
	 */
	private boolean switchToNextSegment() {
		boolean isSwitched = false;
		int cs = currentSegment.index;
		int ns = currentSegment.index + 1;
		if (ns < segments.size()) {
			currentSegment.closeCache();
			//Memory cache was released, reset status to download again
			if (currentSegment.isMemoryCache) {
				currentSegment.status = Segment.STATUS_IDLE;
				currentSegment.cachedBytes = 0;
			}
	
			currentSegment = segments.get(ns);
			// findNextSegment's scan now starts from the segment being played.
			priorityIndex = ns;
			
			CacheLog.debug("M3U8WonderCacheTask",
					"switch2NextSegment: current segment:" + cs
							+ ", next segment status:" + currentSegment.status);
			isSwitched = true;			
		} else {
			CacheLog.debug("M3U8WonderCacheTask",
					"switch2NextSegment: current segment:" + cs + "/"
							+ segments.size() + ", no next segment");
		}
		return isSwitched;
	}

	@Override
	public void onError(IHttpDownloader downloader, int error, String message) {
		CacheLog.debug("M3U8WonderCacheTask", "M3U8CacheSegmentDownloader onError:"+message+", error="+error);
		synchronized (task) { 
			downloaders.remove(downloader);	
			
			if(downloader.getDownloadState() != IHttpDownloader.DownloaderState.STOPPED)
			{
				downloader.stop();
				Segment seg = (Segment)downloader.getAttachObject();
				seg.status = Segment.STATUS_FAILED;	
				seg.errorCount ++;
				
				seg.closeCache();
				
				task.onSegmentDownloadError();
				
				if(downloaders.isEmpty()){
					task.notifyError(error, message);
		
				}
			}	
		}
	}

	@Override
	public void onDownloadCompleted(IHttpDownloader downloader) {
		synchronized (task) { 
			downloaders.remove(downloader);
			if(downloader.getDownloadState() != IHttpDownloader.DownloaderState.STOPPED)//如果已经STOP了，回调不做处理
			{
				Segment segment = (Segment)downloader.getAttachObject();
				CacheLog.debug("M3U8WonderCacheTask", "M3U8CacheSegmentDownloader onDownloadCompleted:" + 
				segment.url + ", segement:"+segment.index);

				//Rename to complete file
				if (!segment.isMemoryCache) {
					File f = new File(segment.cacheDir, segment.fileName+".qbdltmp");
					File f2 = new File(segment.cacheDir, segment.fileName);
					boolean ret = false;
					if(!f2.exists() && f.exists()){
						ret = f.renameTo(f2);
					    CacheLog.debug("M3U8WonderCacheTask", "rename from:"+f.getName()+" to "+f2.getName()+", ret:"+ret);
					}						

					
				}

				if (segment.storage != null) {
					// mark the cache as complete
					segment.storage.complete = true;
				}

				segment.status = Segment.STATUS_CACHED;
				
				onSegmentFinished(downloader);
			}
		}
	}

	@Override
	public void onConnected(IHttpDownloader downloader, long connectTime) {
		synchronized (task) { 
			task.latestConnectTime = connectTime;
			// A connectTime of -2 or a stopped downloader leaves the segment and the owners
			// untouched.
			if(connectTime == -2 || downloader.getDownloadState() == IHttpDownloader.DownloaderState.STOPPED)//如果已经STOP了，回调不做处理
			{
				return;
			}
			Segment segment = (Segment)downloader.getAttachObject();
			segment.contentLength = downloader.getConentLength();
			task.setHttpStatus(downloader.getHttpCode());
			task.notifyInfo();

		}
	}

	/**
	 * At most one report per 1000 ms. A cache percentage of 100 is sent as 99, so notifyProgress
	 * never receives 100; completion is signalled through onAllSegmentsCached instead.
	 */
	private void reportProgress() {
		if (System.currentTimeMillis() - lastReportTime > 1000) {
			lastReportTime = System.currentTimeMillis();
			int statePercent = getCompletedPercent();
			int cachePercent = getCachePercent();
			if (cachePercent == 100)
				cachePercent = 99;

			task.notifyProgress(statePercent, downloadedBytes, cachePercent);
		}
	}
	
	@Override
	public int onDownloadProgress(IHttpDownloader downloader, byte[] buffer,
			int offset, int length, long currentPos) throws IOException {
		synchronized (task) { 
			int cnt = -1;
			boolean cacheCreated = false;
			if(downloader.getDownloadState() == IHttpDownloader.DownloaderState.STOPPED){
				return cnt;
			}
			Segment segment = (Segment)downloader.getAttachObject();
			if(segment.storage == null){
				cacheCreated = true;
				segment.createCache(task.hasEnoughDiskSpace());
			}
			
			try {
				cnt = segment.write(buffer, offset, length);
				
			} catch(IOException e){
				CacheLog.error("M3U8WonderCacheTask", e);
				if(cacheCreated && !segment.isMemoryCache){ //Try again with memory cache 
					segment.closeCache();
					segment.createCache(false);
					task.setUseFileCache(false);
					cnt = segment.write(buffer, offset, length);
					downloadedBytes += cnt;
					reportProgress();
				} else {
					throw e;	
				}
				
				return cnt;
			}
			
			if(segment.isMemoryCache){
				// Any chunk written to a memory cache turns file caching off for the whole task.
				task.setUseFileCache(false);
			}

			downloadedBytes += cnt;

			reportProgress();

			return cnt;
		}
		
	}

}
