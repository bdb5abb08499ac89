// Stand-in for the host application's plugin service: it tells where an installed engine library lies.
package com.tencent.common.plugin;

import android.content.Context;

import java.io.File;

public class QBZipPluginSessionManager {
    // Numbers given to the native engines; a stand-in engine library must use the same ones.
    public enum DecodeType {
        SOFTWARE(0), HARDWARE(1), HWNALU(2), QVOD(3), UNKNOW(-1);

        private final int value;

        DecodeType(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    public static final int PLUGIN_PLAYER = 1;
    public static final int PLUGIN_P2P = 2;

    private static QBZipPluginSessionManager sInstance;
    private final Context context;

    private QBZipPluginSessionManager(Context context) {
        this.context = context;
    }

    public static synchronized QBZipPluginSessionManager getInstance(Context ctx) {
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        if (sInstance == null || sInstance.context != app) {
            sInstance = new QBZipPluginSessionManager(app);
        }
        return sInstance;
    }

    // Installed plugins live in the folder named by the system property "video.plugin.dir",
    // else in <app files dir>/plugins. Type 1 (player engine) is libvideoplayer.so there,
    // type 2 (P2P engine) libp2pplayer.so.
    public File getPluginDir() {
        String dir = System.getProperty("video.plugin.dir");
        return dir != null && dir.length() > 0 ? new File(dir) : new File(context.getFilesDir(), "plugins");
    }

    // The library path of an installed plugin, or null when it is not installed.
    public String getPluginLibPath(int type) {
        String name = type == PLUGIN_PLAYER ? "libvideoplayer.so" : type == PLUGIN_P2P ? "libp2pplayer.so" : null;
        if (name == null) {
            return null;
        }
        File f = new File(getPluginDir(), name);
        return f.isFile() ? f.getAbsolutePath() : null;
    }

    public String geQVODLibPath() {
        return getPluginLibPath(PLUGIN_P2P);
    }
}
