/*
 * An action-bar entry with a caller-supplied title and the refresh drawable that tells the
 * attached RecordingsHelper to update. The helper is attached after construction and can be
 * replaced or set back to null.
 */
package com.nornenix.kmp.activity.action;

import android.view.View;

import com.nornenix.kmp.R;
import com.nornenix.kmp.activity.helper.RecordingsHelper;
import com.nornenix.kmp.widget.ActionBar;

public class RecordingsRefreshAction extends ActionBar.AbstractAction {
	/**
	 * Not final, since setHelper may run many times; it is null until the first call.
	 */
	private RecordingsHelper mHelper;

	public RecordingsRefreshAction(String title) {
		super(title, R.drawable.actionbar_refresh);
	}

	/**
	 * Until a helper is set, pressing the action does nothing.
	 */
	public void setHelper(RecordingsHelper helper) {
		mHelper = helper;
	}

	@Override
	public void performAction(View view) {
		if (mHelper != null) {
			mHelper.update();
		}
	}
}
