package com.tencent.mtt.video.internal.wondercache;

import com.tencent.mtt.video.browser.export.wc.IWonderCacheTask;

/** Posted when an mp4 preload has cached enough: the manager leaves the task, as PreloadProgressTask does. */
class PreloadReadyTask extends PreloadProgressTask {
    PreloadReadyTask(WonderCacheManager mgr, IWonderCacheTask task) {
        super(mgr, task);
    }
}
