// Stand-in for the host application's plugin service: listener of a plugin (native library) session.
package com.tencent.common.plugin;

public interface IQBZipPluginSessionListener {
    void onPrepareStart();

    // status 0: the plugin is ready; the second value is an error code (19: session destroyed by the host).
    void onPrepareFinished(int status, int code);

    void onDownloadStart(int totalSize);

    void onDownloadProgress(int percent);

    void onDownloadSuccessed(String path);

    void onNeedDownloadNotify(boolean needDownload);
}
