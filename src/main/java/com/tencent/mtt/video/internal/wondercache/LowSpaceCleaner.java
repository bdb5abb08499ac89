/*
 * Deletes manager-accepted files while free space under the media directory stays below 1073741824
 * bytes (1 GiB); once it reaches 1 GiB the sweep stops.
 */
package com.tencent.mtt.video.internal.wondercache;

import java.io.File;

class LowSpaceCleaner extends CacheCleanerBase
{
  final WonderCacheManager manager;

  LowSpaceCleaner(WonderCacheManager manager)
  {
    this.manager = manager;
  }

  @Override
  public boolean shouldContinue()
  {
    return this.manager.getDownloadSdcardFreeSpace(this.manager.mediaDirPath) < 1073741824L;
  }

  @Override
  public boolean shouldDelete(File file)
  {
    return this.manager.isNeedDelete(file);
  }
}
