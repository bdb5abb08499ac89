/*
 * Base for a cached byte range from offset up to offset+size of one download. Segments sort by
 * start offset, link through next, and track how much is cached and how far it has been read.
 * Subclasses supply the storage through write, read, seekTo and release. stop detaches the range's
 * downloader and sets the state from cachedSize.
 */
package com.tencent.mtt.video.internal.wondercache;

import com.tencent.mtt.video.browser.export.wc.IHttpDownloader;

import java.util.Locale;

public abstract class ByteRangeSegment implements Comparable
{
	public enum SegmentState
	{
		ERROR,
		NOT_DOWNLOAD,
		DOWNLOADING,
		CACHED;
	}
	
	long offset;
	
	long size;
	
	long cachedSize;
	
	long readPos;
	
	boolean inMemory;
	
	String tag;
	
	SegmentState state;
	
	IHttpDownloader downloader;	
	
	ByteRangeSegment next;

	@Override
	public int compareTo(Object another) 
	{
		return compareOffset((ByteRangeSegment) another);
	}
	
	public final int compareOffset(ByteRangeSegment another) 
	{
		// Compares instead of subtracting, because the long difference of two offsets would not
		// fit the int result.
		int res = offset < another.offset ? -1 : (offset == another.offset ? 0 : 1);
		return res;
	}
	
	@Override
	public String toString() 
	{
		return String.format(Locale.ENGLISH, 
				this.getClass().getSimpleName() + "[offset=%d, size=%d, cachedSize=%d, readPos=%d ,status=%s]", 
				offset, 
				size, 
				cachedSize, 
				readPos, 
				state);
	}
	
	public final boolean containsOffset(long pos) 
	{
		// The range is half-open: offset 100 with size 50 contains 100 through 149 but not 150,
		// and size 0 contains nothing.
		return offset <= pos && offset + size > pos;
	}
	
	/**
	 * Detaches the downloader. A file segment whose cachedSize reached size becomes CACHED,
	 * with cachedSize clamped to size. Memory or incomplete segments go back to NOT_DOWNLOAD.
	 */
	public void stop()
	{
		CacheLog.debug("WonderCacheTaskBase", "Stop downloader segment:" + this);
		if(downloader != null) 
		{
			CacheLog.debug("WonderCacheTaskBase", this + ",downloader:" + downloader);
			downloader.stop();
			downloader = null;
		}
		
		if(inMemory)
			state = SegmentState.NOT_DOWNLOAD;
		else if(cachedSize >= size) 
		{
			state = SegmentState.CACHED;
			cachedSize = size;
		}
		else 
		{
			state = SegmentState.NOT_DOWNLOAD;
		}
	}
	
	public abstract int write(byte[] buffer, int offset, int length);
	
	public abstract int read(byte[] buffer, int offset, int length);
	
	public abstract int seekTo(long offset);
	
	public abstract void release();
	
	public abstract boolean isReadable(long readPos);
	
}
