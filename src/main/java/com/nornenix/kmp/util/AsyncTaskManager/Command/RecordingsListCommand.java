/*
 * Merges the service list with local database rows, then sorts the merged list.
 */
package com.nornenix.kmp.util.AsyncTaskManager.Command;

import com.nornenix.kmp.FilmOnTV;
import com.nornenix.kmp.api.API;
import com.nornenix.kmp.api.model.Dvr;
import com.nornenix.kmp.localrecordings.DvrDatabaseHelper;

import java.util.Collections;
import java.util.Vector;

/**
 * The user's recordings on the service plus the downloaded ones the service no longer lists,
 * latest first. Result: Vector of Dvr.
 */
public class RecordingsListCommand extends Command {

	@Override
	public String getName() {
		return "RecordingsList";
	}

	@Override
	public Object execute() throws Exception {
		Vector<Dvr> result = API.getInstance().getRecordings();
		// null when there is no sdCard
		DvrDatabaseHelper database = DvrDatabaseHelper.getInstance(FilmOnTV.getInstance());
		if (database != null) {
			// The service's list goes in as an array, and the local entries returned are appended
			// to the same Vector.
			result.addAll(database.getDvrList(API.getInstance().getUser(), result.toArray(new Dvr[result.size()])));
		}
		// Sorting runs whether or not the database exists, so the service list alone is also
		// ordered by start time.
		Collections.sort(result, new Dvr.DvrStartTimeComparator());
		return result;
	}
}
