/*
 * Callback DownloadScheduler runs after saving a download that succeeded, failed or no longer
 * exists.
 */
package com.nornenix.kmp.service.filedownloader;

public interface IDownloadStateListener {
	void downloadStateChanged(DownloadInfo downloadInfo);
}
