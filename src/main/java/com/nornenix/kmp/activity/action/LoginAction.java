/*
 * An action-bar entry that starts the login screen for a result under MainActivity's login request
 * code, so the starting activity's result handler can tell this reply from others.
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
 * Opens the login screen; MainActivity reads its result (needs an Activity context).
 */
public class LoginAction extends ActionBar.AbstractAction {
	private final Context mContext;
	private final Intent mIntent;

	public LoginAction(Context context, Intent intent) {
		super(context.getString(R.string.login_title),
				android.R.drawable.ic_menu_myplaces);

		mContext = context;
		mIntent = intent;
	}

	/**
	 * The stored context is cast to Activity on every press, so an entry built with a non-Activity
	 * context, such as the application context, throws ClassCastException only when pressed.
	 */
	@Override
	public void performAction(View view) {
		((Activity) mContext).startActivityForResult(mIntent,
				MainActivity.ACTIVITY_REQUEST_LOGIN);
	}
}
