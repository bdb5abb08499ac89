/*
 * Wraps a web view: it takes a client for page events, exposes objects to scripts by name, loads
 * URLs and is ended with destroy.
 */
package com.tencent.mtt.video.browser.export.player;

import android.view.View;

public interface IVideoWebViewProxy {
    void setVideoWebViewClient(IVideoWebViewClient client);

    void addJavascriptInterface(Object obj, String name);

    void loadUrl(String url);

    String getUrl();

    View getView();

    void destroy();
}
