package com.tencent.mtt.video.internal.wondercache;

import java.io.File;

class CacheDirCleaner extends CacheCleanerBase
{
  final WonderCacheManager env;

  CacheDirCleaner(WonderCacheManager manager)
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
    return this.env.isNeedDelete(file);
  }
}
