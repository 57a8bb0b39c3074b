/*
 * Declares the operations a download manager offers: listing running and queued tasks, adding,
 * pausing, resuming, finding a task by id, removing tasks, reading overall download info and
 * teardown.
 */
package app.download;

import java.util.List;

import info.DownloadInfo;
import task.DownloadTask;

public interface DownloadController {
    List<DownloadTask> getDownloadingTasks();

    List<DownloadTask> getWaitingTasks();

    void addTask(DownloadTask downloadTask);

    DownloadInfo getDownloadInfo();

    void pauseTask(DownloadTask downloadTask);

    void resumeTask(DownloadTask downloadTask);

    DownloadTask getTask(int id);

    void removeTask(DownloadTask downloadTask);

    void onDestroy();
}
