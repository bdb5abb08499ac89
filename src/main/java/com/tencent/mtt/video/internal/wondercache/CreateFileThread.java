/*
 * Background thread that preallocates the task's cache file 0.seg to fileSize bytes. Afterwards it
 * clears the task's creatingFile flag and thread reference, and calls onMasterChanged unless the
 * task was stopped in the meantime.
 */
package com.tencent.mtt.video.internal.wondercache;

import com.tencent.common.utils.FileUtils;
import com.tencent.mtt.video.browser.export.wc.IWonderCacheTask;

import java.io.File;
import java.io.RandomAccessFile;

class CreateFileThread extends Thread 
{
	final Mp4WonderCacheTask task;
	final long fileSize;
	
	CreateFileThread(Mp4WonderCacheTask task, String name, long fileSize) 
	{
		super(name);
		this.task = task;
		this.fileSize = fileSize;
	}
	
	@Override
	public void run() 
	{
		long startTime = System.currentTimeMillis();
		RandomAccessFile raf = null;
		try 
		{			
			File file = new File(task.cacheFile, "0.seg");
			raf = new RandomAccessFile(file, "rw");
			// writing the last byte preallocates the whole file
			raf.seek(fileSize - 1);
			raf.write(0);
		} 
		catch(Exception e) 
		{
		} 
		finally 
		{
			// This runs whether preallocation succeeded or threw, so creatingFile is reset either
			// way.
			task.creatingFile = false;
			task.createFileThread = null;
			FileUtils.closeQuietly(raf);
			
			if(task.getState() != IWonderCacheTask.TaskState.State_Stop)
				task.onMasterChanged();
		}
		
		CacheLog.debug("WonderCacheTaskBase", "Create file thread done: cost time=" + (System.currentTimeMillis() - startTime));
	}
}
