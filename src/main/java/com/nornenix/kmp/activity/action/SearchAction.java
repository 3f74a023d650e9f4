/*
 * Builds a search field inside the action bar on the first press, then shows it and asks for the
 * soft keyboard. Every text change goes to the current channels adapter's filter. setAdapter can
 * swap the adapter at any time and re-applies an open query to the new one; while the adapter is
 * null, typing filters nothing. hideSearchDialog closes the field: it hides the keyboard, empties
 * the text and hides the view, and it is also what the close button calls.
 */
package com.nornenix.kmp.activity.action;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.nornenix.kmp.R;
import com.nornenix.kmp.adapter.ChannelsAdapter;
import com.nornenix.kmp.widget.ActionBar;

/**
 * Opens a search field over the action bar; every change of its text filters the channel list
 * through the adapter's ChannelFilter. Closing it clears the text, which resets the list.
 */
public class SearchAction extends ActionBar.AbstractAction {
	private final ActionBar mActionBar;
	private final String mHint;
	/**
	 * Null until the first performAction, and mSearchText is set at the same time; isOpened,
	 * hideSearchDialog and hideKeyboard check for null before touching the views.
	 */
	private View mSearchView;
	private EditText mSearchText;
	private ChannelsAdapter mAdapter;

	public SearchAction(ActionBar actionBar, String hint) {
		super(hint, android.R.drawable.ic_menu_search);

		mActionBar = actionBar;
		mHint = hint;
	}

	/**
	 * A new adapter gets the text that is being searched for.
	 */
	public void setAdapter(ChannelsAdapter adapter) {
		mAdapter = adapter;
		// isOpened is tested first because mSearchText is null until the search view has been
		// created; the query is re-sent only when it is non-empty.
		if (isOpened() && mSearchText.length() > 0) {
			mAdapter.getFilter().filter(mSearchText.getText().toString());
		}
	}

	public boolean isOpened() {
		return mSearchView != null && mSearchView.getVisibility() == View.VISIBLE;
	}

	@Override
	public void performAction(View view) {
		if (mSearchView == null) {
			createSearchView();
		}
		// Later presses reuse the same view: it is only switched between VISIBLE and GONE and
		// never removed from the action bar.
		mSearchView.setVisibility(View.VISIBLE);
		mSearchText.requestFocus();
		getInputMethodManager().showSoftInput(mSearchText,
				InputMethodManager.SHOW_IMPLICIT);
	}

	public void hideSearchDialog() {
		if (mSearchView != null) {
			hideKeyboard();
			// Clearing the text fires onTextChanged with an empty query while the view is still
			// attached, so the adapter is filtered before the field disappears.
			mSearchText.setText("");
			mSearchView.setVisibility(View.GONE);
		}
	}

	public void hideKeyboard() {
		if (mSearchText != null) {
			getInputMethodManager().hideSoftInputFromWindow(
					mSearchText.getWindowToken(), 0);
		}
	}

	private void createSearchView() {
		// Inflated with attachToRoot false so the layout params come from the addView call below,
		// which stretches the field over the whole action bar.
		mSearchView = LayoutInflater.from(mActionBar.getContext()).inflate(
				R.layout.widget_actionbar_search, mActionBar, false);
		mActionBar.addView(mSearchView, new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		mSearchText = (EditText) mSearchView
				.findViewById(R.id.widget_actionbar_search_text);
		mSearchText.setHint(mHint);
		mSearchText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The adapter is read at the moment of each change, so a later setAdapter takes
				// effect for the next keystroke.
				if (mAdapter != null) {
					mAdapter.getFilter().filter(s.toString());
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});

		mSearchView.findViewById(R.id.widget_actionbar_search_close)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						hideSearchDialog();
					}
				});
	}

	private InputMethodManager getInputMethodManager() {
		return (InputMethodManager) mActionBar.getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
	}
}
