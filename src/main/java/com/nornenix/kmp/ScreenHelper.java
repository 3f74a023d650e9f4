/*
 * Answers layout questions from the application instance's current configuration and display
 * metrics, so FilmOnTV.onCreate must have run first. Nothing is cached: every call reads the
 * values again, so a rotation or other configuration change shows up at the next call.
 */
package com.nornenix.kmp;

import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Screen facts of the current configuration, read from the application's resources.
 */
public class ScreenHelper {

	private static Configuration getConfiguration() {
		return FilmOnTV.getInstance().getResources().getConfiguration();
	}

	/**
	 * Large or extra large screen (tablets).
	 */
	public static boolean isLargeScreen() {
		// The mask keeps only the size bits of screenLayout. The xlarge constant is above large,
		// so >= accepts both.
		int size = getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * The layout with the player beside the channel list: a large screen whose user has not
	 * chosen the channel list only (preference appOnlyChannelList).
	 */
	public static boolean isBig() {
		return isLargeScreen() && !Settings.getInstance().getApplication().isShowOnlyChannelsList();
	}

	public static boolean isLandScape() {
		return getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * Small screen or low density: such devices start with the low quality stream.
	 */
	public static boolean isLowScreenDevice() {
		int size = getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		int density = FilmOnTV.getInstance().getResources().getDisplayMetrics().densityDpi;
		return size == Configuration.SCREENLAYOUT_SIZE_SMALL || density <= DisplayMetrics.DENSITY_LOW;
	}
}
