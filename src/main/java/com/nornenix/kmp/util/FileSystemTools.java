/*
 * Static helpers for external storage state, for making file names usable, and for turning a file
 * or content uri into a local path.
 */
package com.nornenix.kmp.util;

import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.nornenix.kmp.FilmOnTV;

public class FileSystemTools {

	/**
	 * True when the external storage (SD card) is mounted for reading and writing.
	 */
	public static boolean isSdCardAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Replaces the characters a file name may not hold (path separators, control characters and
	 * \ : * ? " < > |) with '_', e.g. "news: 10/12" gives "news_ 10_12".
	 */
	public static String verifyFileName(String fileName) {
		// A null fileName throws a NullPointerException here; the result always has the same
		// length as the input.
		StringBuilder sb = new StringBuilder(fileName.length());
		for (int i = 0; i < fileName.length(); i++) {
			char c = fileName.charAt(i);
			// Anything below 0x20 is an ASCII control character, so a tab (0x09) or a newline also
			// becomes '_'.
			sb.append((c < 0x20 || "/\\:*?\"<>|".indexOf(c) >= 0) ? '_' : c);
		}
		return sb.toString();
	}

	/**
	 * Local path of a file:// uri, or of a content:// uri through its _data column; null when
	 * it has none.
	 */
	public static String getFilePathByUri(Uri uri) {
		// A file uri already holds the path; the content resolver is queried only for content
		// uris.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		if ("content".equals(uri.getScheme())) {
			Cursor cursor = FilmOnTV.getInstance().getContentResolver().query(uri,
					new String[] { "_data" }, null, null, null);
			// query may give null, and an empty cursor fails moveToFirst; both leave path null.
			// The cursor is closed only on this normal path.
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					path = cursor.getString(0);
				}
				cursor.close();
			}
		}
		return path;
	}
}
