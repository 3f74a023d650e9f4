/*
 * Takes no arguments and returns API.getSubscriptions() unchanged; exceptions pass to the caller.
 */
package com.nornenix.kmp.util.AsyncTaskManager.Command;

import com.nornenix.kmp.api.API;

/**
 * Loads the packages on sale. Result: Vector of Subscription.
 */
public class SubscriptionsCommand extends Command {

	@Override
	public String getName() {
		return "Subscriptions";
	}

	@Override
	public Object execute() throws Exception {
		return API.getInstance().getSubscriptions();
	}
}
