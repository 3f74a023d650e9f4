/*
 * Checks RecordingRequest.getError on the times alone: a stop before the start gives ERROR_PAST,
 * and a stop after it gives ERROR_OK.
 */
package com.nornenix.kmp.api.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RecordingRequestTest {

	private static int error(long start, long stop) {
		RecordingRequest request = new RecordingRequest("slot", 60);
		request.setStartTime(start);
		request.setStopTime(stop);
		return request.getError();
	}

	@Test
	public void getErrorTellsPastAndOk() {
		assertEquals(RecordingRequest.ERROR_PAST, error(200, 100));
		assertEquals(RecordingRequest.ERROR_OK, error(100, 200));
	}
}
