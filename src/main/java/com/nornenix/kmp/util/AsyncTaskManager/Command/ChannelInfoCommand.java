/*
 * Holds a channel id and, on the background thread, returns whatever API.getChannelInfo() gives
 * for it; exceptions pass through to the caller.
 */
package com.nornenix.kmp.util.AsyncTaskManager.Command;

import com.nornenix.kmp.api.API;

/**
 * Loads a channel's streams and details. Result: ChannelInfo.
 */
public class ChannelInfoCommand extends Command {
	private int mChannelId;

	public ChannelInfoCommand(int channelId) {
		mChannelId = channelId;
	}

	@Override
	public String getName() {
		return "ChannelInfo";
	}

	@Override
	public Object execute() throws Exception {
		return API.getInstance().getChannelInfo(mChannelId);
	}
}
