/*
 * Takes no arguments; execute() returns API.getCountries() as it comes, and any exception passes
 * to the caller.
 */
package com.nornenix.kmp.util.AsyncTaskManager.Command;

import com.nornenix.kmp.api.API;

/**
 * Loads the country names for LocationActivity. Result: Vector of String.
 */
public class CountriesCommand extends Command {

	@Override
	public String getName() {
		return "Countries";
	}

	@Override
	public Object execute() throws Exception {
		return API.getInstance().getCountries();
	}
}
