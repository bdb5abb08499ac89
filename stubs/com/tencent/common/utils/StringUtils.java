// Stand-in for the host application's common library: string helpers.
package com.tencent.common.utils;

import java.util.Locale;

public class StringUtils {
    public static String getSizeString(int bytes) {
        if (bytes < 1024) {
            return bytes + "B";
        }
        if (bytes < 1024 * 1024) {
            return String.format(Locale.US, "%.1fK", bytes / 1024f);
        }
        if (bytes < 1024 * 1024 * 1024) {
            return String.format(Locale.US, "%.1fM", bytes / (1024f * 1024f));
        }
        return String.format(Locale.US, "%.1fG", bytes / (1024f * 1024f * 1024f));
    }

    public static int parseInt(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    // "qvod://<size>|<hash>|<name>|" gives <name>; "" when there is none.
    public static String getQvodVideoName(String qvodUrl) {
        String[] parts = qvodUrl.split("\\|");
        return parts.length > 2 ? parts[2] : "";
    }

    public static boolean isStringEqualsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    // Null sorts before any string; 0 means equal.
    public static int compareString(String a, String b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        return a.compareTo(b);
    }
}
