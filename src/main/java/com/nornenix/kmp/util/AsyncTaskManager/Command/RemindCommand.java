/*
 * Holds the email and passes it to API.remind() when run; the command adds no checks of its own.
 */
package com.nornenix.kmp.util.AsyncTaskManager.Command;

import com.nornenix.kmp.api.API;

/**
 * Asks the service to send the password reminder. Result: the service's answer (String); a refused
 * call throws with the service's reason.
 */
public class RemindCommand extends Command {
	private String mEmail;

	public RemindCommand(String email) {
		mEmail = email;
	}

	@Override
	public String getName() {
		return "Remind";
	}

	@Override
	public Object execute() throws Exception {
		return API.getInstance().remind(mEmail);
	}
}
