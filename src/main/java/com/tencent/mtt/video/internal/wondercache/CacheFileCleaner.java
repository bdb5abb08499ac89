/*
 * Defers each delete decision to the manager's isNeedDelete; shouldContinue is always true, so a
 * sweep never stops early.
 */
package com.tencent.mtt.video.internal.wondercache;

import java.io.File;

class CacheFileCleaner extends CacheCleanerBase
{
  final WonderCacheManager manager;

  CacheFileCleaner(WonderCacheManager manager)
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
