/*
 * Optionally logs in from stored account data, then always runs API.init() and returns its result.
 */
package com.nornenix.kmp.util.AsyncTaskManager.Command;

import android.content.Context;

import com.nornenix.kmp.activity.helper.AccountHelper;
import com.nornenix.kmp.api.API;
import com.nornenix.kmp.api.util.Log;
import com.nornenix.kmp.model.AuthSetting;

/**
 * Loads session, settings, groups and channels. Result: HashMap with "groups" and "channels".
 * With a context the stored auth is used first to log in when it says stay-logged.
 */
public class InitCommand extends Command {
	private Context mContext;

	public InitCommand() {
	}

	/**
	 * The no-argument form leaves the context null, so execute() skips the stored login and goes
	 * straight to API.init().
	 */
	public InitCommand(Context context) {
		mContext = context;
	}

	@Override
	public String getName() {
		return "Init";
	}

	@Override
	public Object execute() throws Exception {
		if (mContext != null) {
			AuthSetting auth = AccountHelper.getAuthSetting(mContext);
			// Needs both stored auth and its stay-logged flag; without either, the app starts as a
			// guest.
			if (auth != null && auth.isStayLogged()) {
				// a failed login still loads the channels as a guest
				try {
					API.getInstance().login(auth.getLogin(), auth.getPassword());
				} catch (Exception e) {
					Log.d("InitCommand login: " + e.getMessage());
				}
			}
		}
		return API.getInstance().init();
	}
}
