// Stand-in for the host application's download service: it fetches each task's url into a file under
// <app files dir>/download and tells observers of each change.
package com.tencent.common.download;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DownloadServiceProxy {
    private static DownloadServiceProxy sInstance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<DownloadTaskObserver> observers = new CopyOnWriteArrayList<>();
    private final Map<Integer, DownloadTaskInfo> tasks = new LinkedHashMap<>();
    private final File folder;
    private int nextId = 1;

    private DownloadServiceProxy(Context context) {
        this.context = context;
        folder = new File(context.getFilesDir(), "download");
    }

    public static synchronized DownloadServiceProxy getInstance(Context ctx) {
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        if (sInstance == null || sInstance.context != app) {
            sInstance = new DownloadServiceProxy(app);
        }
        return sInstance;
    }

    public void addTaskObserver(DownloadTaskObserver observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeTaskObserver(DownloadTaskObserver observer) {
        observers.remove(observer);
    }

    // Adds a task and starts it at once. fileName may be null: the url's last path segment is used.
    public DownloadTaskInfo addTask(String url, String fileName, int flags) {
        DownloadTaskInfo task;
        synchronized (this) {
            if (fileName == null || fileName.length() == 0) {
                fileName = Uri.parse(url).getLastPathSegment();
            }
            int id = nextId++;
            if (fileName == null || fileName.length() == 0) {
                fileName = "task" + id;
            }
            task = new DownloadTaskInfo(id, url, folder.getAbsolutePath(), fileName, flags);
            tasks.put(id, task);
        }
        notify(task, 0);
        new Thread(() -> run(task), "download-" + task.id).start();
        return task;
    }

    // Cancels every unfinished task for this url: its partial file is deleted and the task dropped.
    public void cancelTaskByWonderPlayer(String url) {
        List<DownloadTaskInfo> canceled = new ArrayList<>();
        synchronized (this) {
            for (DownloadTaskInfo t : new ArrayList<>(tasks.values())) {
                if (t.url.equals(url) && t.status < DownloadTaskInfo.STATUS_COMPLETED) {
                    t.status = DownloadTaskInfo.STATUS_CANCELED;
                    tasks.remove(t.id);
                    canceled.add(t);
                }
            }
        }
        for (DownloadTaskInfo t : canceled) {
            notify(t, 5);
        }
    }

    public synchronized DownloadTaskInfo getTaskFromDatabase(int taskId) {
        return tasks.get(taskId);
    }

    // The latest task for this url, a completed one first.
    public synchronized DownloadTaskInfo getTaskFromDatabase(String url) {
        DownloadTaskInfo found = null;
        for (DownloadTaskInfo t : tasks.values()) {
            if (t.url.equals(url) && (found == null || found.status != DownloadTaskInfo.STATUS_COMPLETED)) {
                found = t;
            }
        }
        return found;
    }

    private void run(DownloadTaskInfo t) {
        if (t.status == DownloadTaskInfo.STATUS_CANCELED) {
            return;
        }
        t.status = DownloadTaskInfo.STATUS_DOWNLOADING;
        notify(t, 1);
        File file = new File(t.folder, t.fileName);
        try {
            file.getParentFile().mkdirs();
            URLConnection conn = new URL(t.url).openConnection();
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                t.total = conn.getContentLengthLong();
                byte[] buf = new byte[16384];
                long told = 0;
                int n;
                while ((n = in.read(buf)) != -1 && t.status != DownloadTaskInfo.STATUS_CANCELED) {
                    out.write(buf, 0, n);
                    t.downloaded += n;
                    // Progress at each 1% (or each 256 KiB when the length is unknown).
                    long step = t.total > 0 ? Math.max(1, t.total / 100) : 262144;
                    if (t.downloaded - told >= step) {
                        told = t.downloaded;
                        notify(t, 2);
                    }
                }
            }
            if (t.status == DownloadTaskInfo.STATUS_CANCELED) {
                file.delete();
                return;
            }
            t.status = DownloadTaskInfo.STATUS_COMPLETED;
            notify(t, 3);
        } catch (IOException e) {
            if (t.status == DownloadTaskInfo.STATUS_CANCELED) {
                file.delete();
                return;
            }
            t.status = DownloadTaskInfo.STATUS_FAILED;
            notify(t, 4);
        }
    }

    private void notify(final DownloadTaskInfo t, final int event) {
        mainHandler.post(() -> {
            for (DownloadTaskObserver o : observers) {
                switch (event) {
                    case 0: o.onTaskCreated(t); break;
                    case 1: o.onTaskStarted(t); break;
                    case 2: o.onTaskProgress(t); break;
                    case 3: o.onTaskCompleted(t); break;
                    case 4: o.onTaskFailed(t); break;
                    default: o.onTaskExtEvent(t); break;
                }
            }
        });
    }
}
