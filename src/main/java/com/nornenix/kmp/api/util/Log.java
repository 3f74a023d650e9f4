/*
 * Three static pass-throughs: d(message) uses the fixed "KMP" tag, while d(tag, message) and
 * w(tag, message) log at debug and warning level under the caller's tag.
 */
package com.nornenix.kmp.api.util;

/**
 * App log: hands on to android.util.Log under the app's tag. Null messages are logged as "null".
 */
public class Log {
	private static final String TAG = "KMP";

	public static void d(String message) {
		android.util.Log.d(TAG, String.valueOf(message));
	}

	public static void d(String tag, String message) {
		android.util.Log.d(tag, String.valueOf(message));
	}

	public static void w(String tag, String message) {
		android.util.Log.w(tag, String.valueOf(message));
	}
}
