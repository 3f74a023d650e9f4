/*
 * Answers whether the device has a connected network by asking the system ConnectivityManager,
 * reached through the FilmOnTV instance.
 */
package com.nornenix.kmp.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.nornenix.kmp.FilmOnTV;

public class ConnectionInfoTools {

	/**
	 * True when the device has a connected network (any type).
	 */
	public static boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) FilmOnTV.getInstance()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network, getActiveNetworkInfo gives null, so the answer is false.
		return info != null && info.isConnected();
	}
}
