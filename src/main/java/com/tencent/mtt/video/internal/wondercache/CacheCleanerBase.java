/*
 * Runs cache cleanup on new background threads; subclasses set the per-file delete rule and
 * whether a directory sweep goes on, and the runnables apply that policy.
 */
package com.tencent.mtt.video.internal.wondercache;

import java.io.File;
import java.util.Comparator;

public abstract class CacheCleanerBase
{
  /**
   * Orders files by ascending last-modified time, so sorting puts the oldest first.
   */
  static class FileModifiedComparator
          implements Comparator
  {
    public int compareModified(File lhs, File rhs)
    {
      long timeDiff = lhs.lastModified() - rhs.lastModified();
      int result = 0;
      if (timeDiff > 0L)
        result = 1;
      else if (timeDiff == 0L)
        result = 0;
      else
        result = -1;
      return result;
    }

    @Override
    public int compare(Object first, Object second)
    {
      return compareModified((File)first, (File)second);
    }
  }

  public final void cleanDirectory(String dirName)
  {
    // Returns at once; every call starts a separate thread, so sweeps can overlap.
    new Thread(new CleanDirRunnable(this, dirName), "WonderCacheManager::WonderCahceCleaner 1").start();
  }

  public final void cleanFile(File cacheFile)
  {
    new Thread(new CleanFileRunnable(this, cacheFile), "WonderCacheManager::WonderCahceCleaner 2").start();
  }

  public abstract boolean shouldContinue();

  public abstract boolean shouldDelete(File file);
}
