// Stand-in for the host application's plugin service: it tells where an installed engine library lies, and
// downloads one that isn't installed from the plugin server, a folder here (the system property
// "video.plugin.server").
package com.tencent.common.plugin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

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
    // Why a download ended without the plugin.
    public static final int ERROR_DOWNLOAD_FAILED = 1;
    public static final int ERROR_DOWNLOAD_CANCELED = 2;

    private static QBZipPluginSessionManager sInstance;
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // the types whose running downloads are to stop
    private final Set<Integer> canceled = new HashSet<Integer>();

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
        File f = pluginFile(getPluginDir(), type);
        return f != null && f.isFile() ? f.getAbsolutePath() : null;
    }

    private static File pluginFile(File dir, int type) {
        String name = type == PLUGIN_PLAYER ? "libvideoplayer.so" : type == PLUGIN_P2P ? "libp2pplayer.so" : null;
        return dir == null || name == null ? null : new File(dir, name);
    }

    private static File serverFile(int type) {
        String dir = System.getProperty("video.plugin.server");
        return pluginFile(dir != null && dir.length() > 0 ? new File(dir) : null, type);
    }

    // Bytes of the plugin on the server, 0 when the server lacks it (or there is none).
    public int getServerPluginSize(int type) {
        File f = serverFile(type);
        return f != null && f.isFile() ? (int) f.length() : 0;
    }

    // Downloads the plugin from the server into the plugin folder on a thread of its own, in pieces. The listener
    // hears on the main thread onDownloadStart(size), onDownloadProgress(percent) after each piece, then
    // onDownloadSuccessed(library path), or onPrepareFinished(-1, ERROR_DOWNLOAD_*) when the server lacks it, it
    // can't be written or cancelDownload stopped it. The library shows as installed only once it is whole.
    public void downloadPlugin(final int type, final IQBZipPluginSessionListener listener) {
        synchronized (canceled) {
            canceled.remove(type);
        }
        new Thread(() -> download(type, listener), "plugin-download-" + type).start();
    }

    // Stops the running downloads of the type.
    public void cancelDownload(int type) {
        synchronized (canceled) {
            canceled.add(type);
        }
    }

    private boolean isCanceled(int type) {
        synchronized (canceled) {
            return canceled.contains(type);
        }
    }

    private void download(int type, final IQBZipPluginSessionListener l) {
        File from = serverFile(type), to = pluginFile(getPluginDir(), type);
        int error = ERROR_DOWNLOAD_FAILED;
        File part = null;
        try {
            if (from == null || !from.isFile()) {
                throw new IOException("the plugin server has no plugin " + type);
            }
            to.getParentFile().mkdirs();
            part = File.createTempFile(to.getName(), ".part", to.getParentFile());
            final int size = (int) from.length();
            mainHandler.post(() -> l.onDownloadStart(size));
            try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[16384];
                long done = 0;
                int n;
                while ((n = in.read(buf)) != -1) {
                    if (isCanceled(type)) {
                        error = ERROR_DOWNLOAD_CANCELED;
                        throw new IOException("canceled");
                    }
                    out.write(buf, 0, n);
                    done += n;
                    final int percent = (int) (done * 100 / size);
                    mainHandler.post(() -> l.onDownloadProgress(percent));
                }
            }
            if (!part.renameTo(to)) {
                throw new IOException("can't install " + to);
            }
            final String path = to.getAbsolutePath();
            mainHandler.post(() -> l.onDownloadSuccessed(path));
        } catch (IOException e) {
            if (part != null) {
                part.delete();
            }
            final int code = error;
            mainHandler.post(() -> l.onPrepareFinished(-1, code));
        }
    }

    public String geQVODLibPath() {
        return getPluginLibPath(PLUGIN_P2P);
    }
}
