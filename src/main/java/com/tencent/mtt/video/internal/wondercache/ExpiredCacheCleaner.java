package com.tencent.mtt.video.internal.wondercache;

import java.io.File;

class ExpiredCacheCleaner extends CacheCleanerBase
{
  final WonderCacheManager env;

  ExpiredCacheCleaner(WonderCacheManager manager)
  {
    this.env = manager;
  }

  @Override
  public boolean shouldContinue()
  {
    return true;
  }

  @Override
  public boolean shouldDelete(File file)
  {
    // Deletes only entries the manager marks for deletion that were last modified more than
    // 7200000 ms (two hours) ago.
    return (this.env.isNeedDelete(file)) && (System.currentTimeMillis() - file.lastModified() > 7200000L);
  }
}
