/*
 * Wraps one DownloadInfo and exposes its id, URL, file name and directory, with each getter
 * falling back to null or -1 while no info is set. A validity flag starts true; setValid also
 * marks the download as missing and removes its row through DownloadScheduler. getNotificationId
 * turns the numeric id into an int by hashing its decimal text.
 */
package com.nornenix.kmp.service.filedownloader;

import java.io.File;

public class DownloadTask {

	// **************************************************************************************
	// static attributes
	// **************************************************************************************

	private static String LOG_TAG = DownloadTask.class.getName();

	// **************************************************************************************
	// attributes of instances of this class
	// **************************************************************************************

	private DownloadInfo mDownloadInfo;
	/**
	 * Volatile so a change made by one thread is seen by other threads reading isValid.
	 */
	private volatile boolean mValid = true;

	// **************************************************************************************
	// non-static methods [those which act on a single instance of this class]
	// **************************************************************************************

	public DownloadTask(DownloadInfo downloadInfo) {
		setDownloadInfo(downloadInfo);
	}

	public DownloadInfo getDownloadInfo() {
		return mDownloadInfo;
	}

	public String getUrl() {
		String result = null;

		if (mDownloadInfo != null) {
			result = mDownloadInfo.getUrl();
		}

		return result;
	}

	public String getPath() {
		String result = null;

		// Returns the parent directory, not the file: "/sdcard/x/a.mp4" gives "/sdcard/x", and a
		// bare name with no separator gives null.
		if (mDownloadInfo != null && mDownloadInfo.getFilePath() != null) {
			String fullPath = mDownloadInfo.getFilePath();
			File file = new File(fullPath);
			result = file.getParent();
		}

		return result;
	}

	public long getId() {
		long result = -1l;

		if (mDownloadInfo != null) {
			result = mDownloadInfo.getId();
		}

		return result;
	}

	public String getFileName() {
		String result = null;

		if (mDownloadInfo != null) {
			result = mDownloadInfo.getFileName();
		}

		return result;
	}

	public void setDownloadInfo(DownloadInfo downloadInfo) {
		mDownloadInfo = downloadInfo;
	}

	public boolean isValid() {
		return mValid;
	}

	/**
	 * Whatever the argument, this sets status DOESNT_EXIST in memory and deletes the database record
	 * before storing the flag. mDownloadInfo must be non-null.
	 */
	public void setValid(boolean valid) {
		mDownloadInfo.setStatus(DownloadHelper.STATUS_DOESNT_EXIST);
		// getInstance returns null without external storage; then only the in-memory status
		// changes.
		DownloadScheduler ds = DownloadScheduler.getInstance();
		if (ds != null) {
			ds.deleteDownload(getId());
		}
		mValid = valid;
	}

	public int getNotificationId() {
		// Hashes the decimal text of the id, so id 42 gives "42".hashCode() = 52 * 31 + 50 = 1662,
		// and a missing info gives the hash of "-1".
		String stringId = String.valueOf(getId());
		return getIntFromString(stringId);
	}

	private int getIntFromString(String value) {
		int result = -1;

		if (value != null) {
			result = value.hashCode();
		}

		return result;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("ID: ").append(getId()).append(" URL: ").append(getUrl()).append(" File path: ").
		append(getPath()).append(" Valid: ").append(isValid());

		return sb.toString();
	}
}
