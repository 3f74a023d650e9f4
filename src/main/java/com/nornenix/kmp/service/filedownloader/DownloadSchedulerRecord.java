/*
 * Maps one row of the download table through ORMLite annotations, keyed by the download id.
 * DownloadScheduler builds a record from a DownloadInfo before each createOrUpdate, reads rows
 * back by turning them into DownloadInfo objects, and filters and sorts on the column constants
 * declared here. The full constructor stamps the current clock into modificationTime, which has no
 * accessor, so each save refreshes the time the scheduler sorts by.
 */
package com.nornenix.kmp.service.filedownloader;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "download")
public class DownloadSchedulerRecord {

	// **************************************************************************************
	// constants
	// **************************************************************************************

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_URL = "url";
	public static final String COLUMN_FILE_PATH = "file_path";
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_SECONDARY_ID = "secondary_id";
	public static final String COLUMN_MODIFICATION_TIME = "modification_time";

	// **************************************************************************************
	// attributes of instances of this class
	// **************************************************************************************

	@DatabaseField(id = true, columnName = COLUMN_ID)
	private long id;
	/**
	 * Alternate lookup key, queried when getDownloadInfoList is called with isSecondaryId true.
	 */
	@DatabaseField(canBeNull = false, dataType = DataType.LONG, columnName = COLUMN_SECONDARY_ID)
	private long secondaryId;
	@DatabaseField(canBeNull = true, dataType = DataType.STRING, columnName = COLUMN_URL)
	private String url;
	@DatabaseField(canBeNull = false, dataType = DataType.STRING, columnName = COLUMN_FILE_PATH)
	private String filePath;
	@DatabaseField(canBeNull = false, dataType = DataType.INTEGER, columnName = COLUMN_STATUS)
	private int status;
	/**
	 * Set only by the full constructor; the no-arg constructor leaves it for ORMLite to fill from
	 * the row.
	 */
	@DatabaseField(dataType = DataType.LONG, columnName = COLUMN_MODIFICATION_TIME)
	private long modificationTime;

	// **************************************************************************************
	// non-static methods [those which act on a single instance of this class]
	// **************************************************************************************

	public DownloadSchedulerRecord() {
		// nothing here because we need this class to be ORM lite compatible
	}

	public DownloadSchedulerRecord(long id, long secondaryId, String url, String filePath, int status) {
		this.id = id;
		this.secondaryId = secondaryId;
		this.url = url;
		this.filePath = filePath;
		this.status = status;
		// Milliseconds since the epoch, so a download saved again moves to the end of the
		// oldest-first lists and behind older rows in getNextDownload's default pick.
		this.modificationTime = new Date().getTime();
	}

	public DownloadSchedulerRecord(DownloadInfo downloadInfo) {
		this(downloadInfo.getId(), downloadInfo.getSecondaryId(), downloadInfo.getUrl(), downloadInfo.getFilePath(), downloadInfo.getStatus());
	}

	public long getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getSecondaryId() {
		return secondaryId;
	}

	public void setSecondaryId(long secondaryId) {
		this.secondaryId = secondaryId;
	}
}
