/*
 * Answers the player's download calls by key through the host's download service. addDownloadTask
 * starts a task for task_url and returns its id as a long. The other keys look that task up by
 * download_id, then query, cancel or install it. Unknown keys get null.
 */
package com.tencent.mtt.video.example;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.tencent.common.download.DownloadServiceProxy;
import com.tencent.common.download.DownloadTaskInfo;
import com.tencent.mtt.video.internal.player.ui.VideoProductDownloadObject;

import java.io.File;

/**
 * The host's answers to the player's misc calls (IH5VideoProxy.invokeWebViewClientMiscCallBackMethod):
 * the app downloads an offer page asks for, through the host's download service. Ids are task ids;
 * statuses are the page's (VideoProductDownloadObject's).
 */
public class ExampleDownloads {
    public static Object invoke(Context context, String key, Bundle args) {
        DownloadServiceProxy service = DownloadServiceProxy.getInstance(context);
        if ("addDownloadTask".equals(key))
            return (long) service.addTask(args.getString("task_url"), null, 0).getTaskId();
        // The id arrives as a long, but the database is asked by int. A missing task gives null,
        // which every branch below handles.
        DownloadTaskInfo task = service.getTaskFromDatabase((int) args.getLong("download_id"));
        boolean done = task != null && task.getStatus() == DownloadTaskInfo.STATUS_COMPLETED;
        if ("queryDownloadTask".equals(key)) {
            if (task == null || task.getStatus() == DownloadTaskInfo.STATUS_CANCELED)
                return VideoProductDownloadObject.STATUS_REMOVED;
            return done ? VideoProductDownloadObject.STATUS_SUCCESSFUL
                    : task.getStatus() == DownloadTaskInfo.STATUS_FAILED ? VideoProductDownloadObject.STATUS_FAILED
                    : VideoProductDownloadObject.STATUS_RUNNING;
        }
        if ("cancelDownloadTask".equals(key)) {
            // Completed, and any status numbered above it, counts as finished, so nothing is
            // cancelled and false comes back.
            if (task == null || task.getStatus() >= DownloadTaskInfo.STATUS_COMPLETED)
                return false;
            service.cancelTaskByWonderPlayer(task.getTaskUrl());
            return true;
        }
        if ("installDownloadTask".equals(key)) {
            if (!done)
                return false;
            Intent install = new Intent(Intent.ACTION_VIEW);
            // The package file is the task's folder joined with its file name.
            install.setDataAndType(Uri.fromFile(new File(task.getFileFolderPath(), task.getFileName())),
                    "application/vnd.android.package-archive");
            // NEW_TASK lets the install start from a context that isn't an activity; the read
            // grant lets the installer open the file.
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(install);
            return true;
        }
        return null;
    }
}
