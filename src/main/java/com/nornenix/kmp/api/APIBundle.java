/*
 * Holds which bundle the app runs as, in one static field shared by the whole process. setBundle
 * changes it and getBundle reads it. Each isX method tests the current value against one of the
 * constants below. The value can be any non-empty string, not only these constants.
 */
package com.nornenix.kmp.api;

public class APIBundle {
	public static final String BUNDLE_FILMON = "FilmOn";
	public static final String BUNDLE_FILMON_MIDDLEEAST = "FilmOn-MIDDLE-EAST";
	public static final String BUNDLE_FILMON_ASIA = "FilmOn-ASIA";
	public static final String BUNDLE_FILMON_AMERICA = "Filmon-USA";
	public static final String BUNDLE_FILMONX = "FilmOnX";
	public static final String BUNDLE_FILMON_LENOVO = "Lenovo";
	public static final String BUNDLE_FILMON_OMNIVERSE = "Omniverse";
	public static final String BUNDLE_FILMON_SAMSUNG = "Samsung";
	public static final String BUNDLE_FILMON_FILTHON = "Filthon";
	public static final String BUNDLE_FILMON_SPRINT = "Sprint";
	public static final String BUNDLE_FILMON_FROSTWIRE = "FrostWire";
	public static final String BUNDLE_FILMON_EE = "EETV";
	public static final String BUNDLE_FILMON_NUWIN = "NuWin";
	public static final String BUNDLE_FILMON_KMP = "KMP";
	public static final String BUNDLE_FILMON_TWIK = "TWIK";
	public static final String BUNDLE_FILMON_TUFF = "TUFF";
	
	/**
	 * Starts as the plain bundle name, so getBundle and the isX checks work before setBundle is
	 * ever called. It can never become null or empty, because setBundle refuses those values, so
	 * the isX calls never dereference null.
	 */
	private static String mActiveBundle = BUNDLE_FILMON; 
	
	public static String getBundle() {
		return mActiveBundle; 
	}
	
	/**
	 * Any non-empty string is accepted, including one that matches none of the constants, in which
	 * case every isX check returns false. A null or empty argument leaves the current bundle
	 * unchanged instead of clearing it.
	 */
	public static void setBundle(String bundle) {
		if ( bundle != null && bundle.length() > 0) {
			mActiveBundle = bundle;
		}
	}
	
	public static boolean isFilmon() {
		// The comparison ignores case, so a bundle set as "filmon" still matches here. The same
		// holds for every check below, which is why the mixed casing of the USA constant makes no
		// difference.
		return mActiveBundle.equalsIgnoreCase(BUNDLE_FILMON);
	}
	
	public static boolean isFilmonUsa() {
		return mActiveBundle.equalsIgnoreCase(BUNDLE_FILMON_AMERICA);
	}
	
	public static boolean isFilmonAsia() {
		return mActiveBundle.equalsIgnoreCase(BUNDLE_FILMON_ASIA);
	}
	
	public static boolean isFilmonMiddleEast() {
		return mActiveBundle.equalsIgnoreCase(BUNDLE_FILMON_MIDDLEEAST);
	}
	
	public static boolean isFilmonX() {
		return mActiveBundle.equalsIgnoreCase(BUNDLE_FILMONX);
	}
	
	public static boolean isLenovo() {
		return mActiveBundle.equalsIgnoreCase(BUNDLE_FILMON_LENOVO);
	}
	
	public static boolean isOmniverse() {
		return mActiveBundle.equalsIgnoreCase(BUNDLE_FILMON_OMNIVERSE);
	}
	
	public static boolean isSamsung() {
		return mActiveBundle.equalsIgnoreCase(BUNDLE_FILMON_SAMSUNG);
	}
	
	public static boolean isFilthon() {
		return mActiveBundle.equalsIgnoreCase(BUNDLE_FILMON_FILTHON);
	}
	
	public static boolean isSprint() {
		return mActiveBundle.equalsIgnoreCase(BUNDLE_FILMON_SPRINT);
	}
	
	public static boolean isFrostwire() {
		return mActiveBundle.equalsIgnoreCase(BUNDLE_FILMON_FROSTWIRE);
	}
	
	public static boolean isEeTv() {
		return mActiveBundle.equalsIgnoreCase(BUNDLE_FILMON_EE);
	}
	
	public static boolean isNuWin() {
		return mActiveBundle.equalsIgnoreCase(BUNDLE_FILMON_NUWIN);
	}
	
	public static boolean isKMP() {
		return mActiveBundle.equalsIgnoreCase(BUNDLE_FILMON_KMP);
	}
	
	public static boolean isTWIK() {
		return mActiveBundle.equalsIgnoreCase(BUNDLE_FILMON_TWIK);
	}
	
	public static boolean isTUFF() {
		return mActiveBundle.equalsIgnoreCase(BUNDLE_FILMON_TUFF);
	}
}
