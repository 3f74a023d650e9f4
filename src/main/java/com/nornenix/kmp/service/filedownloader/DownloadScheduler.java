package com.nornenix.kmp.service.filedownloader;

import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.nornenix.kmp.FilmOnTV;
import com.nornenix.kmp.database.DatabaseContextExt;
import com.nornenix.kmp.util.FileSystemTools;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Singleton OrmLite helper that keeps download records in a SQLite file on external storage and
 * tells registered listeners about some status changes.
 */
public class DownloadScheduler extends OrmLiteSqliteOpenHelper {

	// **************************************************************************************
	// constants
	// **************************************************************************************

	private static final int DATABASE_VERSION = 1;
	/**
	 * The database file is located in a hidden directory on external storage.
	 */
	private static final String DATABASE_NAME = getDatabasePath();
	private static final String LOG_TAG = DownloadScheduler.class.getName();

	// **************************************************************************************
	// static attributes
	// **************************************************************************************

	/**
	 * Just one instances of this class should exist, to provide DB concurrent access.
	 */
	private static volatile DownloadScheduler mInstance = null;

	// **************************************************************************************
	// attributes of instances of this class
	// **************************************************************************************

	private volatile Dao<DownloadSchedulerRecord, Integer> mContentDao = null;
	/**
	 * Kept in registration order; addDownloadStateListener keeps out null and duplicate listeners.
	 * Shared by every instance, so listeners stay registered when a new helper replaces the cached
	 * one, and a copy-on-write list, so a listener may leave or join during a notification.
	 */
	private static final List<IDownloadStateListener> mDownloadStateListeners = new CopyOnWriteArrayList<IDownloadStateListener>();

	// **************************************************************************************
	// static methods [those which act on the entire class]
	// **************************************************************************************

	private DownloadScheduler() {
		// DATABASE_NAME is an absolute path on external storage rather than a bare file name.
		super(new DatabaseContextExt(FilmOnTV.getInstance()), DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Returns null when external storage is unavailable, so callers must check the result. If the
	 * database file is gone, a new helper is built so the file gets created again. Synchronized, so
	 * a thread closing a stale helper can't drop the fresh one another thread just built.
	 */
	public static synchronized DownloadScheduler getInstance() {
		DownloadScheduler result = mInstance;
		// Without external storage, the cached instance is closed and discarded and null is returned.
		if (!FileSystemTools.isSdCardAvailable()) {
			if (result != null) {
				result.close();
			}
			result = mInstance = null;
		} else {
			// double-checked locking
			if (result != null && !isDatabaseExist()) {
				// The open helper still points at the deleted file. Closing it also clears the
				// cached Dao before a fresh instance replaces it.
				result.close();
				result = mInstance = null;
			}
			if (result == null) {
				// Double-checked locking relies on mInstance being volatile. The second read stops
				// two threads from both creating an instance.
				synchronized(DownloadScheduler.class) {
					result = mInstance;
					if (result == null) {
						mInstance = result = new DownloadScheduler();
					}
				}
			}
		}
		return result;
	}

	/**
	 * Gives "<external storage root>/.<package name>/downloads_meta/downloads.db". The leading dot
	 * makes the directory hidden.
	 */
	private static String getDatabasePath() {
		StringBuilder sb = new StringBuilder();
		sb.append(Environment.getExternalStorageDirectory().getAbsolutePath())
		.append(File.separator).append(".").append(FilmOnTV.getInstance().getPackageName()).append(File.separator)
		.append("downloads_meta").append(File.separator).append("downloads.db");

		String result = sb.toString();
		return result;
	}

	/**
	 * Returns true without touching the disk when DATABASE_NAME does not lie under the current
	 * external storage root.
	 */
	private static boolean isDatabaseExist() {
		boolean result = true;

		String sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		// The path must contain the storage root and be longer than it, so the root itself is
		// never tested as the database file.
		if (DATABASE_NAME.contains(sdCardPath) && DATABASE_NAME.length() > sdCardPath.length()) {
			// check that the database file exists and is readable
			File db = new File(DATABASE_NAME);
			if (db.exists() && db.canRead()) {
				result = true;
			} else {
				result = false;
			}
		}

		Log.d(LOG_TAG, "Database " + DATABASE_NAME + " exists: " + result);
		return result;
	}

	// **************************************************************************************
	// non-static methods [those which act on a single instance of this class]
	// **************************************************************************************

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		// A failure aborts the open, so the version isn't recorded and the next open creates the
		// table again. Meanwhile DAO calls raise SQLException, which every public method catches.
		try {
			TableUtils.createTable(connectionSource, DownloadSchedulerRecord.class);
			Log.d(LOG_TAG, "Database " + DATABASE_NAME + " has been created successfully.");
		} catch (SQLException e) {
			Log.e(LOG_TAG, "Failed to create database " + DATABASE_NAME + "!", e);
			throw new android.database.SQLException("Failed to create database " + DATABASE_NAME, e);
		}
	}

	/**
	 * No migration is done, so raising DATABASE_VERSION alone leaves the existing table as it is.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		// re-create database here (if needed)
	}

	/**
	 * Created lazily and reset by close(), so after a reopen the Dao comes from the current
	 * connection.
	 */
	private Dao<DownloadSchedulerRecord, Integer> getDownloadDao() throws SQLException {
		if (mContentDao == null) {
			mContentDao = getDao(DownloadSchedulerRecord.class);
		}
		return mContentDao;
	}

	@Override
	public void close() {
		super.close();
		mContentDao = null;
	}

	/**
	 * Inserts or updates by primary id. Returns false for null input, a SQL error or no changed
	 * rows. Each save stamps the current time, which moves the record to the end of the ascending
	 * modification order.
	 */
	public boolean addOrUpdateDownload(DownloadInfo downloadInfo) {
		boolean result = false;

		if (downloadInfo == null) {
			return result;
		}

		DownloadSchedulerRecord downloadInfoDbRecord = new DownloadSchedulerRecord(downloadInfo);
		try {
			Dao.CreateOrUpdateStatus status = getDownloadDao().createOrUpdate(downloadInfoDbRecord);
			// Listeners hear only about saves that succeeded with status SUCCESSFUL, FAILED or
			// DOESNT_EXIST. Other statuses are stored silently.
			result = (status.getNumLinesChanged() > 0);
			// process changes after entry has been successfully saved to the database
			if (result && (downloadInfo.getStatus() == DownloadHelper.STATUS_SUCCESSFUL ||
					downloadInfo.getStatus() == DownloadHelper.STATUS_FAILED ||
					downloadInfo.getStatus() == DownloadHelper.STATUS_DOESNT_EXIST)) {

				// notify entire list of listeners about the change
				notifyDownloadStateListeners(downloadInfo);
			}
		} catch (SQLException e) {
			// Errors are swallowed, so result stays false.
			e.printStackTrace();
		}

		if (result) {
			Log.d(LOG_TAG, "Download ID: " + downloadInfoDbRecord.getId() +
					" has been added to database successfully.");
		} else {
			Log.d(LOG_TAG, "Download ID: " + downloadInfoDbRecord.getId() +
					". Failed to add download to database.");
		}

		return result;
	}

	/**
	 * onlyActive keeps statuses PAUSED, PENDING and RUNNING. Results run from oldest to newest
	 * modification. The list is empty, never null, on error.
	 */
	public List<DownloadInfo> getDownloadInfoList(boolean onlyActive) {
		List<DownloadInfo> result = new ArrayList<DownloadInfo>();

		try {
			QueryBuilder<DownloadSchedulerRecord, Integer> queryBuilder = getDownloadDao().queryBuilder();
			// optionally restrict to records with active statuses
			if (onlyActive) {
				List<Integer> statusesList = new ArrayList<Integer>();
				statusesList.add(DownloadHelper.STATUS_PAUSED);
				statusesList.add(DownloadHelper.STATUS_PENDING);
				statusesList.add(DownloadHelper.STATUS_RUNNING);
				queryBuilder.where().in(DownloadSchedulerRecord.COLUMN_STATUS, statusesList);
			}
			queryBuilder.orderBy(DownloadSchedulerRecord.COLUMN_MODIFICATION_TIME, true);
			PreparedQuery<DownloadSchedulerRecord> preparedQuery = queryBuilder.prepare();
			List<DownloadSchedulerRecord> dbRecords = getDownloadDao().query(preparedQuery);

			// convert DB records into corresponding DownloadInfo objects
			for (DownloadSchedulerRecord currentDbRecord : dbRecords) {
				DownloadInfo downloadInfo = new DownloadInfo(currentDbRecord);
				result.add(downloadInfo);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Matches the primary id only. Returns false when no row was deleted or on error.
	 */
	public boolean deleteDownload(long id) {
		boolean result = false;

		try {
			DeleteBuilder<DownloadSchedulerRecord, Integer> deleteBuilder = getDownloadDao().deleteBuilder();
			deleteBuilder.where().eq(DownloadSchedulerRecord.COLUMN_ID, id);
			int recordsDeleted = deleteBuilder.delete();
			result = recordsDeleted > 0;
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * When several records match, as can happen with a secondary id, the one modified earliest is
	 * returned. Returns null when none match.
	 */
	public DownloadInfo getDownloadInfo(long id, boolean isSecondaryId) {
		DownloadInfo result = null;

		List<DownloadInfo> diList = getDownloadInfoList(new long[] {id}, isSecondaryId);
		if (diList != null && diList.size() > 0) {
			result = diList.get(0);
		}

		return result;
	}

	public DownloadInfo getDownloadInfo(long id) {
		DownloadInfo result = null;

		result = getDownloadInfo(id, false);

		return result;
	}

	public List<DownloadInfo> getDownloadInfoList(long[] ids) {
		List<DownloadInfo> result = null;

		result = getDownloadInfoList(ids, false);

		return result;
	}

	/**
	 * A null array is treated as an empty id list. Records are ordered oldest modification first,
	 * and the list is empty on error.
	 */
	public List<DownloadInfo> getDownloadInfoList(long[] ids, boolean isSecondaryId) {
		List<DownloadInfo> result = new ArrayList<DownloadInfo>();

		// convert to List
		List<Long> idsList = new ArrayList<Long>();
		if (ids != null) {
			for (int i = 0; i < ids.length; i++) {
				idsList.add(ids[i]);
			}
		}

		try {
			QueryBuilder<DownloadSchedulerRecord, Integer> queryBuilder = getDownloadDao().queryBuilder();
			String columnId;
			if (isSecondaryId) {
				columnId = DownloadSchedulerRecord.COLUMN_SECONDARY_ID;
			} else {
				columnId = DownloadSchedulerRecord.COLUMN_ID;
			}
			queryBuilder.where().in(columnId, idsList);
			queryBuilder.orderBy(DownloadSchedulerRecord.COLUMN_MODIFICATION_TIME, true);
			PreparedQuery<DownloadSchedulerRecord> preparedQuery = queryBuilder.prepare();
			List<DownloadSchedulerRecord> dbRecords = getDownloadDao().query(preparedQuery);

			for (DownloadSchedulerRecord dbRecord : dbRecords) {
				DownloadInfo currentDi = new DownloadInfo(dbRecord);
				result.add(currentDi);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Only statuses 4 and 1 are eligible, so records with status 2 are never picked.
	 * ascendingOrder true picks the least recently modified record. Returns null when none qualify
	 * or on error.
	 */
	public DownloadInfo getNextDownload(boolean ascendingOrder) {
		DownloadInfo result = null;

		// only downloads with pending statuses are selected from db
		List<Integer> statusesList = new ArrayList<Integer>();
		statusesList.add(DownloadHelper.STATUS_PAUSED);
		statusesList.add(DownloadHelper.STATUS_PENDING);

		try {
			QueryBuilder<DownloadSchedulerRecord, Integer> queryBuilder = getDownloadDao().queryBuilder();
			queryBuilder.where().in(DownloadSchedulerRecord.COLUMN_STATUS, statusesList);
			queryBuilder.orderBy(DownloadSchedulerRecord.COLUMN_MODIFICATION_TIME, ascendingOrder);
			queryBuilder.limit(Long.valueOf(1));
			PreparedQuery<DownloadSchedulerRecord> preparedQuery = queryBuilder.prepare();
			List<DownloadSchedulerRecord> dbRecords = getDownloadDao().query(preparedQuery);

			if (dbRecords.size() > 0) {
				DownloadSchedulerRecord dbRecord = dbRecords.get(0);
				result = new DownloadInfo(dbRecord);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Oldest-modified-first order.
	 */
	public DownloadInfo getNextDownload() {
		return getNextDownload(true);
	}

	/**
	 * Called on the thread that saved the record. Null entries are skipped.
	 */
	private void notifyDownloadStateListeners(DownloadInfo di) {
		for (IDownloadStateListener currentListener : mDownloadStateListeners) {
			if (currentListener != null) {
				currentListener.downloadStateChanged(di);
			}
		}
	}

	public void addDownloadStateListener(IDownloadStateListener listener) {
		if (listener != null && !mDownloadStateListeners.contains(listener)) {
			mDownloadStateListeners.add(listener);
		}
	}

	public void removeDownloadStateListener(IDownloadStateListener listener) {
		if (mDownloadStateListeners.contains(listener)) {
			mDownloadStateListeners.remove(listener);
		}
	}
}
