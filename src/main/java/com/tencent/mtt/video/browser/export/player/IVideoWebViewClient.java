/*
 * Page-load callbacks registered through IVideoWebViewProxy.setVideoWebViewClient: page start,
 * page finish, errors and a per-URL override decision.
 */
package com.tencent.mtt.video.browser.export.player;

import android.graphics.Bitmap;

public interface IVideoWebViewClient {
    void onPageStarted(String url, Bitmap favicon);

    boolean shouldOverrideUrlLoading(IVideoWebViewProxy webView, String url);

    void onPageFinished(String url);

    void onReceivedError(int errorCode, String description, String failingUrl);
}
