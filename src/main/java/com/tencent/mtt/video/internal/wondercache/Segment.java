package com.tencent.mtt.video.internal.wondercache;

import java.io.File;
import java.io.IOException;

/**
 * One playlist entry plus its cache storage. status holds one of the STATUS_* values.
 */
public class Segment{
	public static final int STATUS_IDLE = 0;
	public static final int STATUS_DOWNLOADING = 1;
	public static final int STATUS_FAILED = 2;
	public static final int STATUS_CACHED = 3;
	
	public String url;
	public double duration;
	public int index;
	public String fileName;
	public String cacheDir, tag;
	
	public int errorCount = 0;
	
	public int priority;
	public int status;
	
	public long cachedBytes;
	public boolean isMemoryCache;
	public CacheStorage storage;
	public long contentLength;
	
	/**
	 * Acts only while DOWNLOADING. If the final file already has data, the segment becomes CACHED
	 * and an open storage is released unless it already reads the final file. An empty final file
	 * is deleted.
	 */
	public boolean checkLocalCache(){
		CacheLog.debug("M3U8WonderCacheTask", "checkLocalCache:"+index);
		if(status == STATUS_DOWNLOADING){
			File f = new File(cacheDir, fileName);
			if(storage == null || !storage.complete) closeCache();
			if(f.exists() && f.length() > 0){
				status = STATUS_CACHED;
				contentLength = cachedBytes = f.length();
				isMemoryCache = false;
				CacheLog.debug("M3U8WonderCacheTask", "checkLocalCache: ["+url+","+index+"] is cached");
				return true;
			}else{
				if(f.exists()){
					f.delete();
				}
			}
		}
		return false;
	}
	
	public void closeCache(){
		CacheLog.debug("M3U8WonderCacheTask", "closeCache:"+index);
		if (storage != null) {
			storage.close();
			storage = null;
		}
		// Memory data is gone once storage closes, so the byte count goes back to 0.
		if(isMemoryCache){
			cachedBytes = 0;
		}
	}
	
	/**
	 * A non-empty final file is reused as complete. Otherwise data goes to fileName + ".qbdltmp",
	 * which is renamed on completion, or to a RingBufferStream when file caching is not allowed.
	 */
	public void createCache(boolean canFileCache){
		File f = new File(cacheDir, fileName);

		if (f.exists() && f.length() > 0){
			CacheLog.debug("M3U8WonderCacheTask", "createCache, Cache existed, use FileRWCache for segment:"+index);
			storage = new FileRWCache(f, false);
			storage.complete = true;
			if(status == STATUS_IDLE) status = STATUS_CACHED; // so no download restarts it under the reader
		}else{
			if (f.exists()) {
				f.delete();
			}			
			if (canFileCache) { //file cache			
				CacheLog.debug("M3U8WonderCacheTask", "createCache, use FileRWCache for segment:"+index);
				isMemoryCache = false;
				cachedBytes = 0;
				//Use separate temp file when caching the segment
				f = new File(cacheDir, fileName+".qbdltmp");
				if (f.exists()) {
					f.delete();
				}
				storage = new FileRWCache(f, false);
			}else{ //memory cache
				CacheLog.debug("M3U8WonderCacheTask", "createCache, Use MemoryCache for segment:"+index+","+this);
				isMemoryCache = true;
				cachedBytes = 0;
				storage = new RingBufferStream();
			}
		} 
		
		if (status == Segment.STATUS_CACHED ){
			storage.complete = true;
		}
		

	}
	
	/**
	 * write() stores downloaded bytes into the cache. read() is the playback side that takes them
	 * out.
	 */
	public int write(byte[] buffer, int offset, int pktLen) throws IOException{
		int cnt = storage.write(buffer, offset, pktLen);
		cachedBytes += cnt;
		return cnt;
	}
	
	public int read(byte[] buf, int off, int pktLen) throws IOException{
		return storage.read(buf, off, pktLen);
	}
}
