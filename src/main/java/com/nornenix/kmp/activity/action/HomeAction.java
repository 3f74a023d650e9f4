/*
 * An action-bar entry with the home title and no icon (resource 0). Pressing it finishes the
 * activity it was built with, which hands control back to the screen that started it.
 */
package com.nornenix.kmp.activity.action;

import android.app.Activity;
import android.view.View;

import com.nornenix.kmp.R;
import com.nornenix.kmp.widget.ActionBar;

/**
 * Home (up) action of the secondary screens: goes back to the caller.
 */
public class HomeAction extends ActionBar.AbstractAction {
	private final Activity mActivity;

	public HomeAction(Activity activity) {
		super(activity.getString(R.string.action_home), 0);

		mActivity = activity;
	}

	@Override
	public void performAction(View view) {
		mActivity.finish();
	}
}
