/*
 * Passes the channel id and the request to API.record() and returns what it gives back; the
 * command itself builds nothing.
 */
package com.nornenix.kmp.util.AsyncTaskManager.Command;

import com.nornenix.kmp.api.API;
import com.nornenix.kmp.api.model.RecordingRequest;

/**
 * Asks the service to record a part of a channel. Result: the RecordingRequest.
 */
public class RecordRequestCommand extends Command {
	private int mChannelId;
	private RecordingRequest mRequest;

	public RecordRequestCommand(int channelId, RecordingRequest request) {
		mChannelId = channelId;
		mRequest = request;
	}

	@Override
	public String getName() {
		return "RecordRequest";
	}

	@Override
	public Object execute() throws Exception {
		return API.getInstance().record(mChannelId, mRequest);
	}
}
