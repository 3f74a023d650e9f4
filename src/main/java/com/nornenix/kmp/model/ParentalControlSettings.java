/*
 * Holds the parental control state: an on/off flag, a password, a content level and six attribute
 * flags. getAllowedContentRating packs them into one int bit mask. enable and disable write
 * pcEnabled and pcPassword to the default SharedPreferences and mirror them in the fields, while
 * every other setter changes memory only. Nothing in this class reads those preferences back.
 */
package com.nornenix.kmp.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ParentalControlSettings {

	/**
	 * The levels are single bits 0 to 5 (1 to 32), so they never overlap the attribute bits, which
	 * start at 0x0200.
	 */
	public static final int LEVEL_CHILDS = 1;
	public static final int LEVEL_CHILD7PLUS = 2;
	public static final int LEVEL_GENERAL = 4;
	public static final int LEVEL_PARENTAL_GUIDANCE = 8;
	public static final int LEVEL_14PLUS = 16;
	public static final int LEVEL_17PLUS = 32;

	private boolean mEnabled = false;
	private String mPassword = "";
	/**
	 * The content level defaults to the children's level.
	 */
	private int mContentFilter  = LEVEL_CHILDS;
	private boolean mFilterDrugs = false;
	private boolean mFilterViolence = false;
	private boolean mFilterPrejudice = false;
	private boolean mFilterSex = false;
	private boolean mFilterNudity = false;
	private boolean mFilterLanguage = false;

	/**
	 * The attribute flags occupy bits 9 to 14. Bits 6 to 8 are not used by this class.
	 */
	private static final int ATTRIBUTE_DRUGS = 0x0200;
	private static final int ATTRIBUTE_VIOLENCE = 0x0400;
	private static final int ATTRIBUTE_PREJUDICE = 0x0800;
	private static final int ATTRIBUTE_SEX = 0x1000;
	private static final int ATTRIBUTE_NUDITY = 0x2000;
	private static final int ATTRIBUTE_LANGUAGE = 0x4000;

	public ParentalControlSettings() {

	}

	public boolean isEnabled() {
		return this.mEnabled;
	}

	public void setEnabled(boolean enabled) {
		this.mEnabled = enabled;
	}

	public String getPassword() {
		return this.mPassword;
	}

	public void setPassword(String password) {
		this.mPassword = password;
	}

	public int getContentFilter() {
		return this.mContentFilter;
	}

	public void setContentFilter(int contentFilter) {
		this.mContentFilter = contentFilter;
	}

	public boolean isFilterDrugs() {
		return this.mFilterDrugs;
	}

	public void setFilterDrugs(boolean filterDrugs) {
		this.mFilterDrugs = filterDrugs;
	}

	public boolean isFilterViolence() {
		return this.mFilterViolence;
	}

	public void setFilterViolence(boolean filterViolence) {
		this.mFilterViolence = filterViolence;
	}

	public boolean isFilterPrejudice() {
		return this.mFilterPrejudice;
	}

	public void setFilterPrejudice(boolean filterPrejudice) {
		this.mFilterPrejudice = filterPrejudice;
	}

	public boolean isFilterSex() {
		return this.mFilterSex;
	}

	public void setFilterSex(boolean filterSex) {
		this.mFilterSex = filterSex;
	}

	public boolean isFilterNudity() {
		return this.mFilterNudity;
	}

	public void setFilterNudity(boolean filterNudity) {
		this.mFilterNudity = filterNudity;
	}

	public boolean isFilterLanguage() {
		return this.mFilterLanguage;
	}

	public void setFilterLanguage(boolean filterLanguage) {
		this.mFilterLanguage = filterLanguage;
	}

	/*
	 * Enable parental control
	 * 
	 * @param context
	 */
	public void enable(Context context, String password) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean("pcEnabled", true);
		editor.putString("pcPassword", password);
		// commit writes the preferences synchronously, and its boolean result is not checked. The
		// preferences are written before the fields change.
		editor.commit();

		this.setEnabled(true);
		this.setPassword(password);
		
	}

	/*
	 * Disable parental control
	 * 
	 * @param context
	 */
	public void disable(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean("pcEnabled", false);
		// The stored password is cleared as well as the flag.
		editor.putString("pcPassword", "");
		editor.commit();

		this.setEnabled(false);
		this.setPassword("");
	}

	/*
	 * Combines the selected attribute flags with the content filter level.
	 * Returns 0 when parental control is disabled.
	 */
	public int getAllowedContentRating() {
		// Example: enabled, with violence and language filtered and the content filter at
		// LEVEL_14PLUS, gives 0x0400 | 0x4000 | 16 = 0x4410 (17424).
		int contentRating = 0;

		if (this.isEnabled()) {
			contentRating |= this.isFilterDrugs() ? ATTRIBUTE_DRUGS : 0;
			contentRating |= this.isFilterViolence() ? ATTRIBUTE_VIOLENCE : 0;
			contentRating |= this.isFilterPrejudice() ? ATTRIBUTE_PREJUDICE : 0;
			contentRating |= this.isFilterSex() ? ATTRIBUTE_SEX : 0;
			contentRating |= this.isFilterNudity() ? ATTRIBUTE_NUDITY : 0;
			contentRating |= this.isFilterLanguage() ? ATTRIBUTE_LANGUAGE : 0;
			// The content filter is ORed in unchanged, so a value set with bits above bit 5 would
			// merge with the attribute bits.
			contentRating |= this.getContentFilter();
		}

		return contentRating;
	}

	/**
	 * Leaves out the six attribute flags.
	 */
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append("Enabled: ").append(this.isEnabled());
		s.append(" password: ").append(this.getPassword());
		s.append(" Filter: ").append(this.getContentFilter());

		return s.toString();
	}

}
