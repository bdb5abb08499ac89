package com.tencent.mtt.video.internal.wondercache;

import android.text.TextUtils;

import com.tencent.common.utils.FileUtils;
import com.tencent.mtt.video.browser.export.wc.IWonderCacheTask;

import java.io.IOException;

/**
 * Merges segments until mergeSegments returns false or the task stops. When a single file-cached
 * head links to itself, the cached size equals contentLength and a final name is set, the cache
 * file is renamed, completion is reported and the cache directory is deleted.
 */
class MergeThread extends Thread {
	final Mp4WonderCacheTask task;
	
	MergeThread(Mp4WonderCacheTask task, String name) 
	{
		super(name);
		this.task = task;			
	}
	
	@Override
	public void run() 
	{
		try 
		{
			CacheLog.debug("WonderCacheTaskBase", "megerThreader run:" + this);
			while(task.getState() != IWonderCacheTask.TaskState.State_Stop && task.mergeSegments());
			if(!task.headSegment.inMemory && task.headSegment == task.headSegment.next && !TextUtils.isEmpty(task.finalCacheFile)) 
			{
				if(task.sumCachedSize() == task.contentLength) 
				{
					boolean suc = true;
					// The stop state is checked again under the task lock so that a stop cannot
					// interleave with the rename.
					synchronized(task) 
					{
						if(task.getState() == IWonderCacheTask.TaskState.State_Stop) 
						{
							CacheLog.debug("WonderCacheTaskBase", "renameCacheFileForDownloader State_Stop");
							return;
						}
						suc = task.renameCacheFile();
					}
					if(suc) 
					{
						task.notifyCompletion(task.contentLength, task.contentLength, true);
						FileUtils.deleteQuietly(task.cacheFile);
					} 
					else 
					{
						// Error 9 means the rename failed; an IOException gives the Failed state
						// and error 5.
						task.notifyError(9, "");
					}
				}
			}
		} 
		catch(IOException e) 
		{
			CacheLog.error("WonderCacheTaskBase", e);
			task.setState(IWonderCacheTask.TaskState.State_Failed);
			task.notifyError(5, "");
		}
		CacheLog.debug("WonderCacheTaskBase", "megerThreader stop:" + this);
		task.mergeThread = null;					
	}
}
