/*
 * Every call builds a new AppSettings or ParentalControlSettings snapshot from the default shared
 * preferences. Settings holds no state beyond its lazily created singleton, and nothing here
 * writes the snapshots back.
 */
package com.nornenix.kmp;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.nornenix.kmp.model.AppSettings;
import com.nornenix.kmp.model.ParentalControlSettings;

/**
 * User settings. Both getters read the default shared preferences afresh, under the keys the
 * preference screens (xml/preferences, xml/preferences_parental_control) and
 * ParentalControlSettings.enable/disable write, so a change there is seen at the next call.
 */
public class Settings {

	private static Settings sInstance;

	/**
	 * Synchronized so that two threads calling at the same moment still get one shared instance.
	 */
	public static synchronized Settings getInstance() {
		if (sInstance == null) {
			sInstance = new Settings();
		}
		return sInstance;
	}

	private SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(FilmOnTV.getInstance());
	}

	public ParentalControlSettings getParentalControl() {
		SharedPreferences prefs = getPreferences();
		ParentalControlSettings settings = new ParentalControlSettings();
		// The defaults apply when a key was never written: parental control off, an empty
		// password, LEVEL_CHILDS as the content level and every topic filter off.
		settings.setEnabled(prefs.getBoolean("pcEnabled", false));
		settings.setPassword(prefs.getString("pcPassword", ""));
		// ListPreference keeps the level as text, e.g. "8" for LEVEL_PARENTAL_GUIDANCE.
		settings.setContentFilter(Integer.parseInt(prefs.getString("pcContentFilter",
				String.valueOf(ParentalControlSettings.LEVEL_CHILDS))));
		settings.setFilterDrugs(prefs.getBoolean("pcFilterDrugs", false));
		settings.setFilterViolence(prefs.getBoolean("pcFilterViolence", false));
		settings.setFilterPrejudice(prefs.getBoolean("pcFilterPrejudice", false));
		settings.setFilterSex(prefs.getBoolean("pcFilterSex", false));
		settings.setFilterNudity(prefs.getBoolean("pcFilterNudity", false));
		settings.setFilterLanguage(prefs.getBoolean("pcFilterLanguage", false));
		return settings;
	}

	public AppSettings getApplication() {
		AppSettings settings = new AppSettings();
		// Each read fetches the default shared preferences again. Both keys live in that same
		// file.
		settings.setShowOnlyChannelsList(getPreferences().getBoolean("appOnlyChannelList", false));
		settings.setTvguide24format(getPreferences().getBoolean("appTvguide24format", false));
		return settings;
	}
}
