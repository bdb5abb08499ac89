package com.tencent.mtt.video.internal.media;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import com.tencent.common.plugin.IQBZipPluginSessionListener;
import com.tencent.common.plugin.QBZipPluginSessionManager;
import com.tencent.common.plugin.QBZipPluginSessionManager.DecodeType;
import com.tencent.common.utils.LogUtils;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Session for the native engines (type 1 player, type 2 P2P), also known as VideoSessionManager.
 * The host's plugin service tells where an installed engine library lies and downloads one that
 * isn't installed; the library is loaded once per process.
 */
public class MediaCapabilityChecker {
    public static final int ERROR_NOT_INSTALLED = 1;
    public static final int ERROR_LOAD_FAILED = 2;
    public static final int ERROR_DOWNLOAD_FAILED = 3;
    private static final Set<Integer> sLoaded = new HashSet<Integer>();
    private final Context context;
    // the last listener given, for downloadPluginOrLoadLocal
    private IQBZipPluginSessionListener listener;
    // whether the listener was told that a download is needed and its answer is awaited
    private boolean asking;

    MediaCapabilityChecker(Context context) {
        this.context = context;
    }

    public static MediaCapabilityChecker getInstance(Context ctx) {
        return VideoSessionManager.getInstance(ctx);
    }

    public static MediaCapabilityChecker create(Context ctx) {
        return new MediaCapabilityChecker(ctx);
    }

    // The callers' second value (8) names no check of its own. A plugin the host has removed
    // since it was loaded no longer counts.
    public boolean isLibraryLoaded(int type, int feature) {
        synchronized (sLoaded) {
            return sLoaded.contains(type) && QBZipPluginSessionManager.getInstance(context).getPluginLibPath(type) != null;
        }
    }

    public boolean isCapable(int type, int feature) {
        return isLibraryLoaded(type, feature);
    }

    public boolean isPluginAvailable(int type, int feature) {
        return isLibraryLoaded(type, feature);
    }

    // The engine decodes in hardware by handing the stream to a platform hardware AVC decoder.
    public boolean isHardwareSupported(int type) {
        if (isLibraryLoaded(type, 0)) {
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                String name = info.getName();
                if (!info.isEncoder() && Arrays.asList(info.getSupportedTypes()).contains("video/avc")
                        && !name.startsWith("OMX.google.") && !name.startsWith("c2.android."))
                    return true;
            }
        }
        return false;
    }

    public DecodeType getPreferredDecodeType(int type) {
        return isHardwareSupported(type) ? DecodeType.HARDWARE : DecodeType.SOFTWARE;
    }

    /**
     * A plugin that isn't installed is only reported (ERROR_NOT_INSTALLED) with localOnly. Else with
     * notify the listener hears onNeedDownloadNotify and answers with downloadPluginOrLoadLocal, or
     * stopDownloadPlugin to go without; else it is downloaded at once.
     */
    public void prepareSoSessionIfNeed(int type, IQBZipPluginSessionListener l, boolean localOnly, boolean notify) {
        if (l != null) {
            listener = l;
            l.onPrepareStart();
        }
        if (localOnly || plugins().getPluginLibPath(type) != null) {
            finish(l, load(type));
        } else if (notify && l != null) {
            asking = true;
            l.onNeedDownloadNotify(true);
        } else {
            download(type, l);
        }
    }

    // The second value names no choice here: an installed plugin is loaded, a missing one downloaded.
    public void downloadPluginOrLoadLocal(int type, boolean download) {
        asking = false;
        if (plugins().getPluginLibPath(type) != null)
            finish(listener, load(type));
        else
            download(type, listener);
    }

    // A running download ends without the plugin, as does a session that awaits its listener's answer.
    public void stopDownloadPlugin(int type, boolean notify) {
        plugins().cancelDownload(type);
        if (asking)
            finish(listener, ERROR_NOT_INSTALLED);
        asking = false;
    }

    // bytes of the installed library, else of the one on the plugin server (0 when it has none)
    public int getPluginSize(int type) {
        String path = plugins().getPluginLibPath(type);
        return path == null ? plugins().getServerPluginSize(type) : (int) new File(path).length();
    }

    private QBZipPluginSessionManager plugins() {
        return QBZipPluginSessionManager.getInstance(context);
    }

    private void finish(IQBZipPluginSessionListener l, int error) {
        if (l != null)
            l.onPrepareFinished(error == 0 ? 0 : -1, error);
    }

    // The listener, if any, hears the download's start and progress, then the end of the session.
    private void download(final int type, final IQBZipPluginSessionListener l) {
        plugins().downloadPlugin(type, new IQBZipPluginSessionListener() {
            public void onPrepareStart() {
            }

            public void onNeedDownloadNotify(boolean needDownload) {
            }

            public void onDownloadStart(int totalSize) {
                if (l != null)
                    l.onDownloadStart(totalSize);
            }

            public void onDownloadProgress(int percent) {
                if (l != null)
                    l.onDownloadProgress(percent);
            }

            public void onDownloadSuccessed(String path) {
                if (l != null)
                    l.onDownloadSuccessed(path);
                finish(l, load(type));
            }

            public void onPrepareFinished(int status, int code) {
                finish(l, code == QBZipPluginSessionManager.ERROR_DOWNLOAD_CANCELED ? ERROR_NOT_INSTALLED : ERROR_DOWNLOAD_FAILED);
            }
        });
    }

    // 0 when the engine library of the type is loaded, else an error code
    private int load(int type) {
        synchronized (sLoaded) {
            String path = QBZipPluginSessionManager.getInstance(context).getPluginLibPath(type);
            if (path == null)
                return ERROR_NOT_INSTALLED;
            if (sLoaded.contains(type))
                return 0;
            try {
                System.load(path);
            } catch (UnsatisfiedLinkError e) {
                LogUtils.e("MediaCapabilityChecker", e);
                return ERROR_LOAD_FAILED;
            }
            sLoaded.add(type);
            return 0;
        }
    }
}
