/*
 * Toggles the status bar of a view's window through system UI flags. The flags are chosen by the
 * running API level, so older platforms never reach the newer View calls.
 */
package com.nornenix.kmp.util.support;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

/**
 * Status bar calls of API 11+ (no-ops on older platforms). FULLSCREEN hides the bar from API 16.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class Honeycomb {

	public static void hideStatusBar(View view) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// LOW_PROFILE is kept along with FULLSCREEN, so the navigation controls are dimmed as
			// well.
			view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
	}

	public static void showStatusBar(View view) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// VISIBLE clears every flag that hideStatusBar may have set.
			view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		}
	}
}
