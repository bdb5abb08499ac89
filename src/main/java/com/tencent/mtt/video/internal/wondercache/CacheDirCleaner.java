/*
 * Deletion policy that removes every file the manager's isNeedDelete accepts and never asks a
 * directory sweep to stop early.
 */
package com.tencent.mtt.video.internal.wondercache;

import java.io.File;

class CacheDirCleaner extends CacheCleanerBase
{
  final WonderCacheManager manager;

  CacheDirCleaner(WonderCacheManager manager)
  {
    this.manager = manager;
  }

  @Override
  public boolean shouldContinue()
  {
    return true;
  }

  @Override
  public boolean shouldDelete(File file)
  {
    return this.manager.isNeedDelete(file);
  }
}
