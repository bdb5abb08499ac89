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
 * The host's plugin service tells where an installed engine library lies; it is loaded once per
 * process. The host installs plugins, nothing is downloaded here: a plugin that is not installed
 * ends the session with status -1.
 */
public class MediaCapabilityChecker {
    public static final int ERROR_NOT_INSTALLED = 1;
    public static final int ERROR_LOAD_FAILED = 2;
    private static final Set<Integer> sLoaded = new HashSet<Integer>();
    private final Context context;
    // the last listener given, for downloadPluginOrLoadLocal
    private IQBZipPluginSessionListener listener;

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

    public void prepareSoSessionIfNeed(int type, IQBZipPluginSessionListener l, boolean download, boolean notify) {
        if (l != null)
            listener = l;
        prepare(type, l);
    }

    public void downloadPluginOrLoadLocal(int type, boolean download) {
        prepare(type, listener);
    }

    public void stopDownloadPlugin(int type, boolean notify) {
        // no download runs; later results go to nobody
        listener = null;
    }

    // bytes of the installed library, 0 when not installed
    public int getPluginSize(int type) {
        String path = QBZipPluginSessionManager.getInstance(context).getPluginLibPath(type);
        return path == null ? 0 : (int) new File(path).length();
    }

    private void prepare(int type, IQBZipPluginSessionListener l) {
        if (l != null)
            l.onPrepareStart();
        int error = load(type);
        if (l != null)
            l.onPrepareFinished(error == 0 ? 0 : -1, error);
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
