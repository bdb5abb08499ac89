// Stand-in for the host application's common library: the status, headers and body of one response.
package com.tencent.common.http;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class MttResponse {

    // "video/mp4; charset=x" gives type "video" and type value "mp4"; toString() is the raw header.
    public static class ContentType {
        private final String raw;
        private final String type;
        private final String typeValue;

        ContentType(String raw) {
            this.raw = raw == null ? "" : raw.trim();
            String mime = this.raw;
            int semi = mime.indexOf(';');
            if (semi >= 0) {
                mime = mime.substring(0, semi).trim();
            }
            int slash = mime.indexOf('/');
            type = slash < 0 ? mime : mime.substring(0, slash);
            typeValue = slash < 0 ? "" : mime.substring(slash + 1);
        }

        public String getType() {
            return type;
        }

        public String getTypeValue() {
            return typeValue;
        }

        @Override
        public String toString() {
            return raw;
        }
    }

    private final int statusCode;
    private final boolean cookieEnable;
    private final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private MttInputStream inputStream;

    public MttResponse(int statusCode, boolean cookieEnable) {
        this.statusCode = statusCode;
        this.cookieEnable = cookieEnable;
    }

    void addHeader(String name, String value) {
        headers.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
    }

    void setInputStream(MttInputStream in) {
        inputStream = in;
    }

    public String getHeader(String name) {
        List<String> values = headers.get(name);
        return values == null ? null : values.get(0);
    }

    public int getStatusCode() {
        return statusCode;
    }

    // -1 if unknown.
    public long getContentLength() {
        try {
            return Long.parseLong(getHeader("Content-Length").trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    public String getContentRange() {
        return getHeader("Content-Range");
    }

    public String getLocation() {
        return getHeader("Location");
    }

    // Milliseconds to wait, from seconds or an HTTP date; 0 or less if absent or past.
    public long getRetryAfter() {
        String value = getHeader("Retry-After");
        if (value == null) {
            return 0;
        }
        try {
            return Long.parseLong(value.trim()) * 1000;
        } catch (NumberFormatException e) {
            try {
                return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
                        .parse(value.trim()).getTime() - System.currentTimeMillis();
            } catch (ParseException pe) {
                return 0;
            }
        }
    }

    public String getAcceptRanges() {
        return getHeader("Accept-Ranges");
    }

    public String getContentDisposition() {
        return getHeader("Content-Disposition");
    }

    // The Set-Cookie values, or null if there are none or cookies are off.
    public List<String> getCookies() {
        return cookieEnable ? headers.get("Set-Cookie") : null;
    }

    // Never null; empty when the header is absent.
    public ContentType getContentType() {
        return new ContentType(getHeader("Content-Type"));
    }

    // Null when the response has no body stream.
    public MttInputStream getInputStream() {
        return inputStream;
    }
}
