package com.tencent.mtt.video.internal.wondercache;

import com.tencent.mtt.video.browser.export.wc.IWonderCacheTask;

/** Posted when a preload task failed: the manager leaves the task, as PreloadProgressTask does. */
class PreloadErrorTask extends PreloadProgressTask {
    PreloadErrorTask(WonderCacheManager mgr, IWonderCacheTask task) {
        super(mgr, task);
    }
}
