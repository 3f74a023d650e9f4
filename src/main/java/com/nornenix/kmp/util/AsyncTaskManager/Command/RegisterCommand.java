/*
 * Passes the email and password to API.register() and returns its result; the command keeps no
 * state beyond the two strings.
 */
package com.nornenix.kmp.util.AsyncTaskManager.Command;

import com.nornenix.kmp.api.API;

/**
 * Registers a new account; the service logs the new user in. Result: the User; a refused
 * registration throws with the service's reason.
 */
public class RegisterCommand extends Command {
	private String mEmail;
	private String mPassword;

	public RegisterCommand(String email, String password) {
		mEmail = email;
		mPassword = password;
	}

	@Override
	public String getName() {
		return "Register";
	}

	@Override
	public Object execute() throws Exception {
		return API.getInstance().register(mEmail, mPassword);
	}
}
