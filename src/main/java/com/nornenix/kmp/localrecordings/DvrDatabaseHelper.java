/*
 * Keeps one ORMLite helper over a SQLite file on external storage that stores DvrDatabaseRecord
 * rows for locally recorded DVRs. getInstance is the entry point: it returns null while the sdCard
 * is unavailable, and it rebuilds the helper when the file has gone. The helper is opened through
 * DatabaseContextExt, so its absolute file name is used as the real path. addDvr, removeDvr and
 * getDvrList all go through a lazily cached DAO, which close() resets. Rows are read back per user
 * by comparing user_login with the MD5 of the user's email.
 */
package com.nornenix.kmp.localrecordings;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.nornenix.kmp.FilmOnTV;
import com.nornenix.kmp.api.API;
import com.nornenix.kmp.api.model.Dvr;
import com.nornenix.kmp.api.model.User;
import com.nornenix.kmp.database.DatabaseContextExt;
import com.nornenix.kmp.util.FileSystemTools;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is a helper for creating SqLite database to store meta information about locally-recorded DVRs.
 */
public class DvrDatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Shared singleton, read and replaced only inside getInstance.
     */
    private static volatile DvrDatabaseHelper mInstance = null;

    private static final String LOG_TAG = DvrDatabaseHelper.class.getName();

    /**
     * Fixed once, when the class loads. It therefore needs FilmOnTV.getInstance() to be non-null
     * at that moment, because its package name is part of the path.
     */
    private static final String DATABASE_NAME = getDatabasePath();
    /**
     * onUpgrade is empty, so raising this number runs no migration.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Cached DAO, cleared in close() so that the next call fetches a fresh one.
     */
    private volatile Dao<DvrDatabaseRecord, Integer> mContentDao = null;

    private DvrDatabaseHelper(Context context) {
        // The context argument is not used. The application instance is wrapped in
        // DatabaseContextExt, which keeps the absolute path (it already ends in ".db") and creates
        // missing parent directories before SQLite opens the file.
        super(new DatabaseContextExt(FilmOnTV.getInstance()), DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Returns null when the sdCard is not available, so callers must check; the cached instance is
     * then closed. A cached instance whose file was removed or became unreadable is closed and
     * replaced by a new one. Synchronized, so a thread closing a stale helper can't drop the fresh
     * one another thread just built.
     */
    public static synchronized DvrDatabaseHelper getInstance(Context context) {
        // The field is read once into a local, so every check below works on the same value.
        DvrDatabaseHelper result = mInstance;

        if (!FileSystemTools.isSdCardAvailable()) {
            // Database is available only if sdCard is mounted
            if (result != null) {
                result.close();
            }
            result = null;
            mInstance = result;
        } else {
            if (result != null) {
                // Instance exists. Check if database is still exists or has been moved / deleted.
                if (!isDatabaseExist()) {
                    // Closing the stale helper means the new one below reopens the same path. The
                    // directories are recreated and onCreate builds the table again.
                    result.close();
                    result = null;
                    mInstance = result;
                }
            }

            // Create the instance if it is missing.
            if (result == null) {
                synchronized (DvrDatabaseHelper.class) {
                    // Check one more time if instance still is missing. Maybe we waited for synchronized block while
                    // another thread was already creating database instance.
                    result = mInstance;
                    if (result == null) {
                        result = new DvrDatabaseHelper(context);
                        mInstance = result;
                    }
                }
            }
        }

        return result;
    }

    /**
     * With external storage "/storage/emulated/0" and package "a.b", the result is
     * "/storage/emulated/0/.a.b/recordings_meta/local_dvr.db".
     */
    private static String getDatabasePath() {
        StringBuilder builder = new StringBuilder();
        builder.append(Environment.getExternalStorageDirectory().getAbsolutePath()).append(File.separator)
                .append(".").append(FilmOnTV.getInstance().getPackageName()).append(File.separator)
                .append("recordings_meta").append(File.separator)
                .append("local_dvr.db");
        String result = builder.toString();
        return result;
    }

    /**
     * This method is used to check whether database still exists.
     *
     * @return true if database exists, otherwise false.
     */
    private static boolean isDatabaseExist() {
        boolean result = true;

        // Check if database should be located in sdCard
        String sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        // This uses the same test as DatabaseContextExt. It only fails if the external storage
        // directory differs from the one seen at class load, and in that case the method reports
        // true without touching the disk.
        if (DATABASE_NAME.contains(sdCardPath) && DATABASE_NAME.length() > sdCardPath.length()) {
            File dbFile = new File(DATABASE_NAME);
            result = dbFile.exists() && dbFile.canRead();
        }
        Log.d(LOG_TAG, "Database " + DATABASE_NAME + " exists: " + result);
        return result;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // A failure aborts the open, so the version isn't recorded and the next open creates
            // the table again.
            TableUtils.createTable(connectionSource, DvrDatabaseRecord.class);
            Log.d(LOG_TAG, "Database " + DATABASE_NAME + " has been created successfully.");
        } catch (SQLException e) {
            Log.e(LOG_TAG, "Failed to create database " + DATABASE_NAME + "!", e);
            // onCreate cannot throw the checked java.sql.SQLException, so the error is rethrown as
            // Android's unchecked one.
            throw new android.database.SQLException("Failed to create database " + DATABASE_NAME, e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }

    /**
     * The DAO is fetched on first use after construction or after close().
     */
    private Dao<DvrDatabaseRecord, Integer> getContentDao() throws SQLException {
        if (mContentDao == null) {
            mContentDao = getDao(DvrDatabaseRecord.class);
        }
        return mContentDao;
    }

    @Override
    public void close() {
        // The DAO is dropped after the connection closes, so no later call reuses one bound to the
        // closed source.
        super.close();
        mContentDao = null;
    }

    /**
     * Returns true only when createOrUpdate reports at least one changed row. A null dvr returns
     * false without touching the database, and a SQLException is printed and also yields false.
     */
    public boolean addDvr(User user, Dvr dvr) {
        boolean result = false;

        if (dvr == null)
            return result;

        DvrDatabaseRecord dvrDbRecord = new DvrDatabaseRecord(user, dvr);

        try {
            Dao.CreateOrUpdateStatus status = getContentDao().createOrUpdate(dvrDbRecord);
            if (status.getNumLinesChanged() > 0) {
                result = true;
            } else {
                result = false;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (result) {
            Log.d(LOG_TAG, "DVR " + dvr.getTitle() + " has been added to local database successfully.");
        } else {
            Log.d(LOG_TAG, "DVR " + dvr.getTitle() + ". Failed to add DVR to local database.");
        }
        return result;
    }

    /**
     * ORMLite deletes by the id of the record built from user and dvr. The method returns true
     * only when at least one row was removed, and returns false for a null dvr or a SQLException.
     */
    public boolean removeDvr(User user, Dvr dvr) {
        boolean result = false;

        if (dvr == null)
            return result;

        DvrDatabaseRecord dvrDbRecord = new DvrDatabaseRecord(user, dvr);

        try {
            int rowsChanged = getContentDao().delete(dvrDbRecord);

            if (rowsChanged > 0) {
                result = true;
            } else {
                result = false;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (result) {
            Log.d(LOG_TAG, "DVR " + dvr.getTitle() + " has been deleted from local database successfully.");
        } else {
            Log.d(LOG_TAG, "DVR " + dvr.getTitle() + ". Failed to delete DVR from local database.");
        }
        return result;
    }

    /**
     * Returns the user's stored recordings as Dvr objects in ascending start_time order, leaving
     * out the ids of ignoreValues. For example, ignoreValues [dvr with id 5, null] excludes only
     * id 5. On SQLException the list is returned empty.
     */
    public List<Dvr> getDvrList(User user, Dvr[] ignoreValues) {
        List<Dvr> result = new ArrayList<Dvr>();
        List<Integer> ignoreIds = new ArrayList<Integer>();

        if (ignoreValues != null) {
            for(Dvr currentDvr : ignoreValues) {
                if (currentDvr != null) {
                    ignoreIds.add(Integer.valueOf(currentDvr.getId()));
                }
            }
        }

        QueryBuilder<DvrDatabaseRecord, Integer> queryBuilder;
        try {
            queryBuilder = getContentDao().queryBuilder();
            String userLogin = null;
            // A null user leaves userLogin null in the equality test.
            if (user != null) userLogin = API.md5(user.getEmail());
            Where<DvrDatabaseRecord, Integer> whereClause = queryBuilder.where().eq("user_login", userLogin);
            // The NOT IN condition is only added when there is at least one id to exclude.
            if (ignoreIds.size() > 0) {
                whereClause.and().notIn("_id", ignoreIds);
            }
            queryBuilder.orderBy("start_time", true);
            PreparedQuery<DvrDatabaseRecord> preparedQuery = queryBuilder.prepare();
            List<DvrDatabaseRecord> dbRecords = getContentDao().query(preparedQuery);
            for (DvrDatabaseRecord currentDbRecord : dbRecords) {
                // Each row becomes a recorded Dvr with a null eighth argument and the stored
                // download URL. It is then flagged local so it can be told apart from server
                // entries.
                Dvr currentLocalDvr = new Dvr(currentDbRecord.getId(),
                                                            currentDbRecord.getChannelId(),
                                                            currentDbRecord.getTitle(),
                                                            currentDbRecord.getStartTime(),
                                                            currentDbRecord.getDuration(),
                                                            Dvr.Status.STATUS_RECORDED.getValue(),
                                                            Dvr.Status.STATUS_RECORDED.getCode(),
                                                            null,
                                                            currentDbRecord.getDownloadUrl());
                currentLocalDvr.setLocal(true);
                result.add(currentLocalDvr);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }
}
