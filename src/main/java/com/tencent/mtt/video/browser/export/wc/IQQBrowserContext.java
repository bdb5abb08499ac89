/*
 * Host services for video: creating downloaders for a byte range, reporting free space at a path,
 * and giving the bounds of the buffer size.
 */
package com.tencent.mtt.video.browser.export.wc;

public interface IQQBrowserContext {
    // endOffset -1 = to the end
    IHttpDownloader createDownloader(String url, long startOffset, long endOffset);

    long getDownloadSdcardFreeSpace(String path);

    int getVideoBuffMinSize();

    int getVideoBuffMaxSize();
}
