// Stand-in for the host application's common library: an HTTP client performing one request per call.
package com.tencent.common.http;

import java.io.IOException;

public abstract class Requester {
    protected int readTimeout;
    protected int connectTimeout;
    protected boolean cookieEnable;
    protected boolean disableProxy;

    public void setReadTimeout(int ms) {
        readTimeout = ms;
    }

    public void setConnectTimeout(int ms) {
        connectTimeout = ms;
    }

    public void setCookieEnable(boolean enable) {
        cookieEnable = enable;
    }

    public void setDisableProxy(boolean disable) {
        disableProxy = disable;
    }

    // One request: no redirects followed, no retries.
    public abstract MttResponse execute(MttRequestBase req) throws IOException;

    public abstract void close();
}
