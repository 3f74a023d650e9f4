/*
 * Sends the channel id and the failing stream URL to API.reportBrokenChannel(); the boolean answer
 * is boxed to fit Command's Object result.
 */
package com.nornenix.kmp.util.AsyncTaskManager.Command;

import com.nornenix.kmp.api.API;

/**
 * Reports a channel whose stream does not play. Result: Boolean.
 */
public class BrokenChannelCommand extends Command {
	private int mChannelId;
	private String mStreamUrl;

	public BrokenChannelCommand(int channelId, String streamUrl) {
		mChannelId = channelId;
		mStreamUrl = streamUrl;
	}

	@Override
	public String getName() {
		return "BrokenChannel";
	}

	@Override
	public Object execute() throws Exception {
		return Boolean.valueOf(API.getInstance().reportBrokenChannel(mChannelId, mStreamUrl));
	}
}
