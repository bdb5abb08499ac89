// Stand-in for the host application's common library: URL helpers.
package com.tencent.common.utils;

import android.net.Uri;
import android.text.TextUtils;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Locale;

public class UrlUtils {
    // Resolves a possibly relative location against base.
    public static String resolveBase(String base, String location) {
        try {
            return new URL(new URL(base), location).toString();
        } catch (MalformedURLException e) {
            return location;
        }
    }

    // Trims, adds "http://" when there is no scheme and lower-cases the scheme.
    public static String prepareUrl(String url) {
        url = url.trim();
        int i = url.indexOf("://");
        if (i < 0) {
            return (url.startsWith("//") ? "http:" : "http://") + url;
        }
        return url.substring(0, i).toLowerCase(Locale.US) + url.substring(i);
    }

    // The host's IP address, looked up by DNS; null when it can't be resolved.
    public static String getDomainIp(String url) {
        String host = getHost(url);
        if (TextUtils.isEmpty(host)) {
            return null;
        }
        try {
            return InetAddress.getByName(host).getHostAddress();
        } catch (UnknownHostException e) {
            return null;
        }
    }

    public static String getHost(String url) {
        return TextUtils.isEmpty(url) ? null : Uri.parse(url).getHost();
    }

    // The scheme with "://", e.g. "http://"; null when there is none.
    public static String getSchema(String url) {
        int i = url == null ? -1 : url.indexOf("://");
        return i < 0 ? null : url.substring(0, i + 3);
    }

    // The path without its leading slash.
    public static String getPath(String url) {
        String path = TextUtils.isEmpty(url) ? null : Uri.parse(url).getPath();
        return path != null && path.startsWith("/") ? path.substring(1) : path;
    }

    public static boolean isHttpUrl(String url) {
        return url != null && url.toLowerCase(Locale.US).startsWith("http://");
    }

    public static boolean isHttpsUrl(String url) {
        return url != null && url.toLowerCase(Locale.US).startsWith("https://");
    }
}
