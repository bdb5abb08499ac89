// Stand-in for the host application's common library: the HttpURLConnection requester.
package com.tencent.common.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Map;

public class HttpRequesterBase extends Requester {
    private static final String[] METHODS = {"GET", "POST", "HEAD"};
    private HttpURLConnection conn;

    @Override
    public MttResponse execute(MttRequestBase req) throws IOException {
        URL url = new URL(req.getUrl());
        conn = (HttpURLConnection) (disableProxy ? url.openConnection(Proxy.NO_PROXY) : url.openConnection());
        conn.setInstanceFollowRedirects(false); // the caller follows Location itself
        conn.setUseCaches(false);
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        conn.setRequestMethod(METHODS[req.getMethod()]);
        setHeader("User-Agent", req.getUserAgent());
        setHeader("Referer", req.getReferer());
        if (cookieEnable) {
            setHeader("Cookie", req.getCookie());
        }
        for (Map.Entry<String, String> h : req.getHeaders().entrySet()) {
            setHeader(h.getKey(), h.getValue());
        }
        MttResponse resp = new MttResponse(conn.getResponseCode(), cookieEnable);
        for (int i = 0; ; i++) { // index 0 is the status line, whose key is null
            String value = conn.getHeaderField(i);
            if (value == null) {
                break;
            }
            if (conn.getHeaderFieldKey(i) != null) {
                resp.addHeader(conn.getHeaderFieldKey(i), value);
            }
        }
        InputStream in = resp.getStatusCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
        resp.setInputStream(in == null ? null : new MttInputStream(in, conn.getContentLengthLong()));
        return resp;
    }

    private void setHeader(String name, String value) {
        if (value != null && !value.isEmpty()) {
            conn.setRequestProperty(name, value);
        }
    }

    @Override
    public void close() {
        if (conn != null) {
            conn.disconnect();
            conn = null;
        }
    }
}
