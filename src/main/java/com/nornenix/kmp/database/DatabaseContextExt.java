package com.nornenix.kmp.database;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import java.io.File;

/**
 * This class extends standard android database context class by adding
 * possibility to create database, in both default (internal memory) and
 * 'external storage' (sdcard) locations. Default location is used only if
 * database being created is not starting with 'external storage' directory.
 * 
 */
public class DatabaseContextExt extends ContextWrapper {

    private static final String LOG_TAG = "DatabaseContextExt";

    public DatabaseContextExt(Context base) {
        super(base);
    }

    /* (non-Javadoc)
     * @see android.content.ContextWrapper#getDatabasePath(java.lang.String)
     */
    @Override
    public File getDatabasePath(String name) {
        File result = null;
        String sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();

        // Check if database should be located in sdCard
        if (name.contains(sdCardPath) && name.length() > sdCardPath.length()) {
            // Only a name containing the external storage path and longer than it gets here; a
            // missing suffix is added, so "<storage>/dir/meta" becomes "<storage>/dir/meta.db".
            if (!name.endsWith(".db")) {
                name += ".db";
            }

            // The full name is used as an absolute path, and missing parent directories are
            // created so SQLite can create the file there.
            result = new File(name);

            // Check if path exists
            if (!result.getParentFile().exists()) {
                // Create directory for path
                result.getParentFile().mkdirs();
            }
            Log.d(LOG_TAG, "Creating database " + result.getName() + " at " + result.getParentFile().getAbsolutePath());
        }
        else {
            // A default database path
            Log.d(LOG_TAG, "Creating database " + name + " at default location.");
            // Any other name resolves to the app's internal database directory.
            result = super.getDatabasePath(name);
        }

        return result;
    }

    /* (non-Javadoc)
     * @see android.content.ContextWrapper#openOrCreateDatabase(java.lang.String, int, android.database.sqlite.SQLiteDatabase.CursorFactory)
     */
    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode,
            SQLiteDatabase.CursorFactory factory) {
        // Resolving through getDatabasePath sends both external and default names to the right
        // file; mode and factory are not passed on.
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), null);
    }
}
