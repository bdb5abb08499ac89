package com.tencent.mtt.video.internal.wondercache;

import com.tencent.mtt.video.browser.export.wc.IWonderCacheTask;

/**
 * Posted when a preload has cached enough: the manager leaves the task as an owner, which stops
 * the download if no player has joined. The cached data and the preload stat stay. Posted again
 * on every later callback, which then does nothing.
 */
class PreloadProgressTask implements Runnable {
    final WonderCacheManager mgr;
    final IWonderCacheTask task;

    PreloadProgressTask(WonderCacheManager mgr, IWonderCacheTask task) {
        this.mgr = mgr;
        this.task = task;
    }

    @Override
    public void run() {
        CacheLog.debug("WonderCacheManager", getClass().getSimpleName() + ": " + task.getUrl());
        task.stop(mgr);
    }
}
