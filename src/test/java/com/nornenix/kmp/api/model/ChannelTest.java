package com.nornenix.kmp.api.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Channel.isWatchable against the parental control that Settings reads from the preferences. */
@RunWith(RobolectricTestRunner.class)
public class ChannelTest {

	private static Channel channel(int rating) {
		return new Channel(1, rating, false, false, true, false, "News", "One", "one", "", "", "live", "", "");
	}

	private static void parentalControl(boolean enabled, String level, boolean violence) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("pcEnabled", enabled).putString("pcContentFilter", level)
				.putBoolean("pcFilterViolence", violence).commit();
	}

	@Test
	public void forbiddenAttributeIsBlocked() {
		parentalControl(true, "32", true);
		assertFalse(channel(0x0400 | 2).isWatchable());
		assertTrue(channel(0x0200 | 2).isWatchable());
	}
}
