// Stand-in for the host application's common library: whether this CPU runs the native engine.
package com.tencent.common.utils;

public class CpuInfoUtils {
    // The native engine is built for 64-bit ARM and x86.
    public static boolean isSupportedCPU() {
        String arch = System.getProperty("os.arch");
        return "aarch64".equals(arch) || "x86_64".equals(arch) || "amd64".equals(arch);
    }
}
