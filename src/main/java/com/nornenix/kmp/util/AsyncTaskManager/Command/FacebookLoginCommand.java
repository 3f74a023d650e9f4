/*
 * Keeps the token from construction and passes it to API.loginFacebook() when run; the returned
 * object is the command's result.
 */
package com.nornenix.kmp.util.AsyncTaskManager.Command;

import com.nornenix.kmp.api.API;

/**
 * Logs in with a Facebook access token. Result: User.
 */
public class FacebookLoginCommand extends Command {
	private String mToken;

	public FacebookLoginCommand(String token) {
		mToken = token;
	}

	@Override
	public String getName() {
		return "FacebookLogin";
	}

	@Override
	public Object execute() throws Exception {
		return API.getInstance().loginFacebook(mToken);
	}
}
