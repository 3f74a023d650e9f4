/*
 * An action-bar entry with a caller-supplied title and the power icon; pressing it asks the main
 * activity's channel helper to log the user out.
 */
package com.nornenix.kmp.activity.action;

import android.view.View;

import com.nornenix.kmp.activity.MainActivity;
import com.nornenix.kmp.widget.ActionBar;

public class LogoutAction extends ActionBar.AbstractAction {
	private final MainActivity mActivity;

	public LogoutAction(String title, MainActivity activity) {
		super(title, android.R.drawable.ic_lock_power_off);

		mActivity = activity;
	}

	@Override
	public void performAction(View view) {
		mActivity.getChannelHelper().logout();
	}
}
