// Stand-in for the host application's common library: the type of the active network.
package com.tencent.common.http;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class Apn {

    public static class ApnProxyInfo {
        public boolean apnUseProxy;
    }

    // The active network if it is connected, else null.
    private static NetworkInfo connected() {
        Context ctx = ActivityThread.currentApplication();
        ConnectivityManager cm = ctx == null ? null
                : (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected() ? ni : null;
    }

    // 2, 3 or 4 for a mobile network of that generation, 0 otherwise (or unknown).
    private static int mobileGeneration() {
        NetworkInfo ni = connected();
        if (ni == null || ni.getType() != ConnectivityManager.TYPE_MOBILE) {
            return 0;
        }
        switch (ni.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return 2;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return 3;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
            case TelephonyManager.NETWORK_TYPE_NR: // newer than the callers know: the fastest class
                return 4;
            default:
                return 0;
        }
    }

    public static boolean isNetworkConnected() {
        return connected() != null;
    }

    public static boolean isNetworkAvailable() {
        return isNetworkConnected();
    }

    public static boolean isWifiMode() {
        NetworkInfo ni = connected();
        return ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean is2GMode() {
        return mobileGeneration() == 2;
    }

    public static boolean is3GMode() {
        return mobileGeneration() == 3;
    }

    public static boolean is4GMode() {
        return mobileGeneration() == 4;
    }

    public static boolean is3GOr2GMode() {
        int g = mobileGeneration();
        return g == 2 || g == 3;
    }

    // A mobile network whose traffic goes through the proxy HttpURLConnection would pick.
    public static ApnProxyInfo getApnProxyInfo() {
        ApnProxyInfo info = new ApnProxyInfo();
        NetworkInfo ni = connected();
        String host = System.getProperty("http.proxyHost");
        info.apnUseProxy = ni != null && ni.getType() == ConnectivityManager.TYPE_MOBILE
                && host != null && !host.isEmpty();
        return info;
    }
}
