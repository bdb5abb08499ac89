package com.tencent.mtt.video.internal.wondercache;

import com.tencent.mtt.video.browser.export.wc.IHttpDownloader;

class CacheChecker implements IHttpDownloader.IDownloaderCacheChecker{
	final SegmentDownloadManager manager;
	final Segment s;
	CacheChecker(SegmentDownloadManager manager, Segment s){
		this.manager = manager;
		this.s = s;
	}
	
	@Override
	public boolean checkCached() {
		synchronized (manager.task) {
			return s.checkLocalCache();
		}
	}
}
