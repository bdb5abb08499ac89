/*
 * Sweeps one directory's direct entries for a cleaner policy, oldest first, deleting those it
 * accepts until the policy says stop.
 */
package com.tencent.mtt.video.internal.wondercache;

import android.text.TextUtils;

import com.tencent.common.utils.FileUtils;

import java.io.File;
import java.util.Arrays;

class CleanDirRunnable
        implements Runnable
{
  final CacheCleanerBase cleaner;
  final String dirPath;

  CleanDirRunnable(CacheCleanerBase cleanerIn, String dir)
  {
    this.cleaner = cleanerIn;
    this.dirPath = dir;
  }

  @Override
  public void run()
  {
    CacheLog.debug("WonderCacheManager", "WonderCahceCleaner delete in");

    // An empty path, a missing path or a plain file ends the run without deleting anything.
    if (!TextUtils.isEmpty(this.dirPath))
    {
      File dir = new File(this.dirPath);
      if ((dir.exists()) && (dir.isDirectory()))
      {
        File[] subFiles = dir.listFiles();
        if ((subFiles != null) && (subFiles.length > 0))
        {
          // oldest files are deleted first
          try
          {
            Arrays.sort(subFiles, new CacheCleanerBase.FileModifiedComparator());
          }
          catch (Throwable t)
          {
            // If sorting fails the sweep still runs, in listing order.
            CacheLog.error("WonderCacheManager", t);
          }
          CacheLog.debug("WonderCacheManager", "WonderCahceCleaner subfiles Num = " + subFiles.length + " folderPath = " + dir.getPath());
          for (int i = 0; i < subFiles.length; i++)
          {
            File f = subFiles[i];
            if (this.cleaner.shouldDelete(f))
            {
              CacheLog.debug("WonderCacheManager", "WonderCahceCleaner forceDelete: " + f.getName());
              FileUtils.deleteQuietly(f);
            }
            // Checked after every entry, deleted or not, so a policy like the low-space one stops
            // as soon as its condition clears.
            if (!this.cleaner.shouldContinue())
              break;
          }
        }
      }
    }
  }
}
