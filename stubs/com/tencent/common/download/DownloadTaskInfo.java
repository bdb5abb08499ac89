// Stand-in for the host application's download service: one download task.
package com.tencent.common.download;

public class DownloadTaskInfo {
    public static final int STATUS_WAITING = 0;
    public static final int STATUS_DOWNLOADING = 1;
    public static final int STATUS_COMPLETED = 3;
    public static final int STATUS_FAILED = 5;
    public static final int STATUS_CANCELED = 6;

    final int id;
    final String url;
    final String folder;
    final String fileName;
    final int flags;
    volatile int status = STATUS_WAITING;
    volatile long downloaded;
    volatile long total = -1;

    DownloadTaskInfo(int id, String url, String folder, String fileName, int flags) {
        this.id = id;
        this.url = url;
        this.folder = folder;
        this.fileName = fileName;
        this.flags = flags;
    }

    public int getTaskId() {
        return id;
    }

    public String getTaskUrl() {
        return url;
    }

    public boolean hasFlag(int flag) {
        return (flags & flag) == flag;
    }

    public int getStatus() {
        return status;
    }

    public String getFileFolderPath() {
        return folder;
    }

    public String getFileName() {
        return fileName;
    }
}
