/*
 * Applies a cleaner's shouldDelete to one file on the cleaner thread and deletes it quietly if
 * accepted; shouldContinue is not consulted here.
 */
package com.tencent.mtt.video.internal.wondercache;

import com.tencent.common.utils.FileUtils;

import java.io.File;

class CleanFileRunnable
        implements Runnable
{
  final CacheCleanerBase cleaner;
  final File file;

  CleanFileRunnable(CacheCleanerBase cl, File f)
  {
    this.cleaner = cl;
    this.file = f;
  }

  @Override
  public void run()
  {
    if (this.cleaner.shouldDelete(this.file))
    {
      CacheLog.debug("WonderCacheManager", "WonderCahceCleaner cleanDir: " + this.file.getName());
      FileUtils.deleteQuietly(this.file);
    }
  }
}
