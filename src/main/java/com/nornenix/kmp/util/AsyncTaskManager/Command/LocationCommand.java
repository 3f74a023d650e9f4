/*
 * Passes the chosen country to API.setLocation() and returns its result; nothing is checked on the
 * client before the call.
 */
package com.nornenix.kmp.util.AsyncTaskManager.Command;

import com.nornenix.kmp.api.API;

/**
 * Stores the user's country. Result: the User; a refused call throws with the service's reason.
 */
public class LocationCommand extends Command {
	private String mCountry;

	public LocationCommand(String country) {
		mCountry = country;
	}

	@Override
	public String getName() {
		return "Location";
	}

	@Override
	public Object execute() throws Exception {
		return API.getInstance().setLocation(mCountry);
	}
}
