/*
 * An action-bar entry titled from the about string with the system info icon. Pressing it starts
 * whatever activity the intent given at construction names, launched from the stored context.
 */
package com.nornenix.kmp.activity.action;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.nornenix.kmp.R;
import com.nornenix.kmp.widget.ActionBar;

public class AboutAction extends ActionBar.AbstractAction {
	private final Context mContext;
	private final Intent mIntent;

	public AboutAction(Context context, Intent intent) {
		super(context.getString(R.string.action_about),
				android.R.drawable.ic_menu_info_details);

		mContext = context;
		mIntent = intent;
	}

	@Override
	public void performAction(View view) {
		mContext.startActivity(mIntent);
	}
}
