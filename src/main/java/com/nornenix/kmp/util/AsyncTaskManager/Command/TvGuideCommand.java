/*
 * Holds a channel id and returns API.getTvGuide() for it when run on the background thread.
 */
package com.nornenix.kmp.util.AsyncTaskManager.Command;

import com.nornenix.kmp.api.API;

/**
 * Loads a channel's programmes. Result: Vector of Programme.
 */
public class TvGuideCommand extends Command {
	private int mChannelId;

	public TvGuideCommand(int channelId) {
		mChannelId = channelId;
	}

	@Override
	public String getName() {
		return "TvGuide";
	}

	@Override
	public Object execute() throws Exception {
		return API.getInstance().getTvGuide(mChannelId);
	}
}
