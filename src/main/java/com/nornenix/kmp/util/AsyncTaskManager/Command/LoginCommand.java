/*
 * Holds the entered login and password and passes them unchanged to API.login() when run on the
 * background thread.
 */
package com.nornenix.kmp.util.AsyncTaskManager.Command;

import com.nornenix.kmp.api.API;

/**
 * Logs in by email and password. Result: User.
 */
public class LoginCommand extends Command {
	private String mLogin;
	private String mPassword;

	public LoginCommand(String login, String password) {
		mLogin = login;
		mPassword = password;
	}

	@Override
	public String getName() {
		return "Login";
	}

	@Override
	public Object execute() throws Exception {
		return API.getInstance().login(mLogin, mPassword);
	}
}
