/*
 * An action-bar entry titled from the preferences string. Pressing it starts the activity named by
 * the intent given at construction, from the stored context, and expects no result back.
 */
package com.nornenix.kmp.activity.action;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.nornenix.kmp.R;
import com.nornenix.kmp.widget.ActionBar;

public class PreferencesAction extends ActionBar.AbstractAction {
	private final Context mContext;
	private final Intent mIntent;

	public PreferencesAction(Context context, Intent intent) {
		super(context.getString(R.string.activity_preferences),
				android.R.drawable.ic_menu_preferences);

		mContext = context;
		mIntent = intent;
	}

	@Override
	public void performAction(View view) {
		mContext.startActivity(mIntent);
	}
}
