/*
 * Callback contract for one download's lifecycle: waiting, start, progress as total and current
 * amounts, success, failure with a DownloadException, pause and removal.
 */
package app.download;

import com.dcloud.android.downloader.exception.DownloadException;

import task.DownloadTask;

/**
 * 说明:下载监听接口
 */

public interface DownloadListener {
    void onWaited();

    void onStart();

    void onDownloading(long total, long current);

    void onDownloadSuccess(DownloadTask downloadTask);

    void onDownloadFailed(DownloadTask downloadTask, DownloadException e);

    void onPaused();

    void onRemoved();
}
