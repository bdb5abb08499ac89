/*
 * Wraps one android.webkit.WebView with JavaScript on, and forwards its page start, finish, error
 * and link-override events to the player's client once setVideoWebViewClient is called. The
 * current url is kept in a volatile field, set on loadUrl and on each page start. getUrl answers
 * from that field on any thread without touching the WebView.
 */
package com.tencent.mtt.video.example;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tencent.mtt.video.browser.export.player.IVideoWebViewClient;
import com.tencent.mtt.video.browser.export.player.IVideoWebViewProxy;

/**
 * The host's web view for the player's offer pages: an android.webkit.WebView whose page events go to
 * the player's client. getUrl() may be asked from the page's script thread, so the url is kept here.
 */
public class ExampleWebView implements IVideoWebViewProxy {
    final WebView webView;
    volatile String url;

    public ExampleWebView(Context context) {
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
    }

    public void setVideoWebViewClient(final IVideoWebViewClient client) {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String pageUrl, Bitmap favicon) {
                // Set before the client hears of the new page, so a getUrl made from the client's
                // callback already sees it.
                url = pageUrl;
                client.onPageStarted(pageUrl, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String link) {
                // The client is given this proxy rather than the WebView.
                return client.shouldOverrideUrlLoading(ExampleWebView.this, link);
            }

            @Override
            public void onPageFinished(WebView view, String pageUrl) {
                client.onPageFinished(pageUrl);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                client.onReceivedError(errorCode, description, failingUrl);
            }
        });
    }

    public void addJavascriptInterface(Object obj, String name) {
        webView.addJavascriptInterface(obj, name);
    }

    public void loadUrl(String pageUrl) {
        // Set before the load starts, so getUrl answers with it even before onPageStarted.
        url = pageUrl;
        webView.loadUrl(pageUrl);
    }

    public String getUrl() {
        return url;
    }

    public View getView() {
        return webView;
    }

    public void destroy() {
        webView.destroy();
    }
}
