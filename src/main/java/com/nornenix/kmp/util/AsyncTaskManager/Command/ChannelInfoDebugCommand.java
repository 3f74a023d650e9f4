/*
 * Passes the channel id and stream URL to API.sendChannelInfoDebug() and boxes its boolean answer;
 * a thrown exception passes up to the caller instead of giving false.
 */
package com.nornenix.kmp.util.AsyncTaskManager.Command;

import com.nornenix.kmp.api.API;

/**
 * Sends the channel-info debug report. Result: Boolean.
 */
public class ChannelInfoDebugCommand extends Command {
	private int mChannelId;
	private String mStreamUrl;

	public ChannelInfoDebugCommand(int channelId, String streamUrl) {
		mChannelId = channelId;
		mStreamUrl = streamUrl;
	}

	@Override
	public String getName() {
		return "ChannelInfoDebug";
	}

	@Override
	public Object execute() throws Exception {
		return Boolean.valueOf(API.getInstance().sendChannelInfoDebug(mChannelId, mStreamUrl));
	}
}
