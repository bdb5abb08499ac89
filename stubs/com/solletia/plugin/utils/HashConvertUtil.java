// Stand-in for the P2P download SDK's link converter: bdhd://<size>|<hash>|<name>| to the
// qvod://<size>|<40-digit hash>|<name>| link of the same file.
package com.solletia.plugin.utils;

import java.security.MessageDigest;
import java.util.Locale;

public class HashConvertUtil {
    // A 40-digit hash is kept; another hex hash (e.g. 32 digits) is mapped to the SHA-1 of its
    // upper-case digits, so one bdhd link always gives the same qvod hash. null when the link is malformed.
    public static String bdhdToQvod(String url) throws Exception {
        if (url == null || !url.toLowerCase(Locale.US).startsWith("bdhd://")) {
            return null;
        }
        String[] parts = url.substring(7).split("\\|");
        if (parts.length < 3 || !parts[0].matches("\\d+") || !parts[1].matches("[0-9a-fA-F]+")
                || parts[2].length() == 0) {
            return null;
        }
        String hash = parts[1].toUpperCase(Locale.US);
        if (hash.length() != 40) {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(hash.getBytes("UTF-8"))) {
                sb.append(String.format("%02X", b));
            }
            hash = sb.toString();
        }
        return "qvod://" + parts[0] + "|" + hash + "|" + parts[2] + "|";
    }
}
