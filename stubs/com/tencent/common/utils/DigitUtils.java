// Stand-in for the host application's common library: number parsing with a default.
package com.tencent.common.utils;

public class DigitUtils {
    public static long parseLong(String s, long def) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
