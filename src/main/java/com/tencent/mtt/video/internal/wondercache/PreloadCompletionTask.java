package com.tencent.mtt.video.internal.wondercache;

import com.tencent.mtt.video.browser.export.wc.IWonderCacheTask;

/** Posted when a preload task completed: the manager leaves the task, as PreloadProgressTask does. */
class PreloadCompletionTask extends PreloadProgressTask {
    PreloadCompletionTask(WonderCacheManager mgr, IWonderCacheTask task) {
        super(mgr, task);
    }
}
