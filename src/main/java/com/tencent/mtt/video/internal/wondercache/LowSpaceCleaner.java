package com.tencent.mtt.video.internal.wondercache;

import java.io.File;

class LowSpaceCleaner extends CacheCleanerBase
{
  final WonderCacheManager env;

  LowSpaceCleaner(WonderCacheManager manager)
  {
    this.env = manager;
  }

  @Override
  public boolean shouldContinue()
  {
    // Checked after each entry, so deletion stops once free space under the media directory
    // reaches 1 GiB (1073741824 bytes).
    return this.env.getDownloadSdcardFreeSpace(this.env.mediaDirPath) < 1073741824L;
  }

  @Override
  public boolean shouldDelete(File file)
  {
    return this.env.isNeedDelete(file);
  }
}
