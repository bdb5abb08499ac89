/*
 * Deletes manager-accepted files only if last modified more than 7200000 ms (two hours) ago; a
 * file touched 90 minutes ago is kept.
 */
package com.tencent.mtt.video.internal.wondercache;

import java.io.File;

class ExpiredCacheCleaner extends CacheCleanerBase
{
  final WonderCacheManager manager;

  ExpiredCacheCleaner(WonderCacheManager manager)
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
    return (this.manager.isNeedDelete(file)) && (System.currentTimeMillis() - file.lastModified() > 7200000L);
  }
}
