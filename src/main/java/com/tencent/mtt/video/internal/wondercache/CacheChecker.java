package com.tencent.mtt.video.internal.wondercache;

import com.tencent.mtt.video.browser.export.wc.IHttpDownloader;

class CacheChecker implements IHttpDownloader.IDownloaderCacheChecker{
	final SegmentDownloadManager manager;
	final Segment segment;
	final IHttpDownloader downloader;
	CacheChecker(SegmentDownloadManager manager, Segment segment, IHttpDownloader downloader){
		this.manager = manager;
		this.segment = segment;
		this.downloader = downloader;
	}
	
	@Override
	public boolean checkCached() {
		synchronized (manager.task) {
			// A downloader stopped meanwhile must not take the segment from the one replacing it.
			return downloader.getDownloadState() != IHttpDownloader.DownloaderState.STOPPED && segment.checkLocalCache();
		}
	}
}
