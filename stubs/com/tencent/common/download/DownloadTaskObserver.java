// Stand-in for the host application's download service: observer of task changes (told on the main looper).
package com.tencent.common.download;

public interface DownloadTaskObserver {
    void onTaskCreated(DownloadTaskInfo task);

    void onTaskStarted(DownloadTaskInfo task);

    void onTaskProgress(DownloadTaskInfo task);

    void onTaskCompleted(DownloadTaskInfo task);

    void onTaskFailed(DownloadTaskInfo task);

    // Any other change; here: the task was cancelled.
    void onTaskExtEvent(DownloadTaskInfo task);
}
