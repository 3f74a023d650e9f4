/*
 * An action-bar entry that starts the registration screen for a result under LoginActivity's
 * register request code, so the login screen's result handler can pick up what registration
 * returns.
 */
package com.nornenix.kmp.activity.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.nornenix.kmp.R;
import com.nornenix.kmp.activity.LoginActivity;
import com.nornenix.kmp.widget.ActionBar;

/**
 * Opens the registration screen; LoginActivity reads its result (needs an Activity context).
 */
public class RegisterAction extends ActionBar.AbstractAction {
	private final Context mContext;
	private final Intent mIntent;

	public RegisterAction(Context context, Intent intent) {
		super(context.getString(R.string.action_register),
				android.R.drawable.ic_menu_add);

		mContext = context;
		mIntent = intent;
	}

	/**
	 * The stored context is cast to Activity on each press, so a non-Activity context throws
	 * ClassCastException only when the entry is pressed.
	 */
	@Override
	public void performAction(View view) {
		((Activity) mContext).startActivityForResult(mIntent,
				LoginActivity.ACTIVITY_REQUEST_REGISTER);
	}
}
