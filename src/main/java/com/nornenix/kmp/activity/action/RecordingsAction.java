/*
 * An action-bar entry that starts the recordings screen for a result under MainActivity's
 * recordings request code. That code lets MainActivity tell the recordings reply apart in its
 * result handling.
 */
package com.nornenix.kmp.activity.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.nornenix.kmp.R;
import com.nornenix.kmp.activity.MainActivity;
import com.nornenix.kmp.widget.ActionBar;

/**
 * Opens the recordings screen; MainActivity plays the recording it returns (needs an Activity
 * context).
 */
public class RecordingsAction extends ActionBar.AbstractAction {
	private final Context mContext;
	private final Intent mIntent;

	public RecordingsAction(Context context, Intent intent) {
		super(context.getString(R.string.activity_recordings),
				android.R.drawable.ic_menu_agenda);

		mContext = context;
		mIntent = intent;
	}

	/**
	 * The stored context is cast to Activity on each press, so an entry built with a non-Activity
	 * context fails only at the moment it is pressed.
	 */
	@Override
	public void performAction(View view) {
		((Activity) mContext).startActivityForResult(mIntent,
				MainActivity.ACTIVITY_REQUEST_RECORDINGS);
	}
}
