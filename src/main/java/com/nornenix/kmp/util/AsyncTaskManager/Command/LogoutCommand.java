/*
 * Clears the local credentials, then logs out on the service, and returns TRUE whenever nothing
 * throws.
 */
package com.nornenix.kmp.util.AsyncTaskManager.Command;

import android.app.Activity;

import com.nornenix.kmp.activity.helper.AccountHelper;
import com.nornenix.kmp.api.API;
import com.nornenix.kmp.model.AuthSetting;

/**
 * Logs out on the service. The stored password and stay-logged flag are cleared first, so the
 * next start does not log the user in again.
 */
public class LogoutCommand extends Command {
	private Activity mActivity;

	public LogoutCommand(Activity activity) {
		mActivity = activity;
	}

	@Override
	public String getName() {
		return "Logout";
	}

	@Override
	public Object execute() throws Exception {
		AuthSetting auth = AccountHelper.getAuthSetting(mActivity);
		if (auth != null) {
			auth.setPassword("");
			auth.setStayLogged(false);
			// Saved before API.logout() runs, so the cleared credentials stay cleared even if the
			// service call throws.
			AccountHelper.saveAuth(mActivity);
		}
		API.getInstance().logout();
		return Boolean.TRUE;
	}
}
