/*
 * A static screen. onCreate inflates the layout, and init fills the action bar and the two text
 * views once, with no background work and no saved state.
 */
package com.nornenix.kmp.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.nornenix.kmp.FilmOnTV;
import com.nornenix.kmp.R;
import com.nornenix.kmp.activity.action.HomeAction;
import com.nornenix.kmp.widget.ActionBar;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends Activity {
	private ActionBar mActionBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		init();
	}

	private void init() {
		mActionBar = (ActionBar) findViewById(R.id.actionbar);
		mActionBar.setEnabledMenu(false);
		mActionBar.setTitle(getString(R.string.about_title));
		mActionBar.setHomeAction(new HomeAction(this));
		mActionBar.setDisplayHomeAsUpEnabled(true);

		TextView name = (TextView) findViewById(R.id.about_name);
		name.setText(getString(R.string.app_name));

		TextView version = (TextView) findViewById(R.id.about_version);
		// The label is followed by a space and FilmOnTV.getVersion(). That value is empty when the
		// package info cannot be read, so only the label and a trailing space are shown.
		version.setText(getString(R.string.about_version) + " " + FilmOnTV.getVersion());
	}
}
