/*
 * Round-trips a Channel with no logo or type through toByteArray and fromByteArray. The restored
 * copy keeps its URL, and its tags read as the title and group joined by a space.
 */
package com.nornenix.kmp.api.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelTest {

	@Test
	public void aChannelWithoutLogoOrTypeComesBackWholeFromItsBytesWithItsSearchTags() {
		Channel channel = new Channel();
		channel.setId(5);
		channel.setTitle("Motor TV");
		channel.setGroup("Sport");
		channel.setUrl("rtsp://stream/5");

		Channel restored = new Channel();
		restored.fromByteArray(channel.toByteArray());
		assertEquals("rtsp://stream/5", restored.getUrl());
		assertEquals("Motor TV Sport", restored.getTags());
	}
}
