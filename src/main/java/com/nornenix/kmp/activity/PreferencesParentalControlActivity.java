/*
 * Lets the user switch parental control on with a new password, or switch it off, and enables or
 * disables the content-filter list and the restriction category to match. The enable/disable
 * preference also holds the state: setSettingsEnabled switches its title and summary, and
 * isEnabled reads the state back from that title rather than from Settings. init sets the starting
 * state from Settings. After that, each click either disables the control at once or opens a
 * password dialog whose OK button enables it with the entered text.
 */
package com.nornenix.kmp.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.nornenix.kmp.R;
import com.nornenix.kmp.Settings;
import com.nornenix.kmp.activity.action.HomeAction;
import com.nornenix.kmp.api.util.Log;
import com.nornenix.kmp.widget.ActionBar;

public class PreferencesParentalControlActivity extends PreferenceActivity {
	private ActionBar mActionBar;
	private AlertDialog mPasswordDialog;
	/**
	 * Its title records whether the control is currently on; see isEnabled.
	 */
	private Preference mEnablePreferenceButton;
	private ListPreference mContentFilterList;
	private PreferenceCategory mDontAllowCategory;

	private Preference.OnPreferenceClickListener mOnEnablePreferenceClickListener = new Preference.OnPreferenceClickListener() {
		public boolean onPreferenceClick(android.preference.Preference preference) {
			// Turning the control off asks for no password on this screen, while turning it on
			// needs one.
			if (isEnabled()) {
				disableParentalControl();
			}
			else {
				showPasswordDialog();
			}
			return true; 
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences_parental_control);
		
		setContentView(R.layout.activity_preferences);
		init();
	}

	public Context getContext() {
		return this;
	}
	
	private void init() {
		mActionBar = (ActionBar) findViewById(R.id.actionbar);

		mActionBar.setTitle(getString(R.string.activity_preferences_parental_control));
		mActionBar.setHomeAction(new HomeAction(this));
		mActionBar.setDisplayHomeAsUpEnabled(true);
		
		mEnablePreferenceButton = findPreference("pcEnableDisable");
		if (mEnablePreferenceButton != null) {
			mEnablePreferenceButton.setOnPreferenceClickListener(mOnEnablePreferenceClickListener);
		}
		
		mContentFilterList = (ListPreference)findPreference("pcContentFilter");
		mDontAllowCategory = (PreferenceCategory)findPreference("pcDontAllowCategory");
		// The disabled state is applied first and then replaced when the control is on, so the
		// button's title and summary are always set. setSettingsEnabled does not check its three
		// preferences for null, so the resource must define all of these keys.
		setSettingsEnabled(false);
		
		if (Settings.getInstance().getParentalControl().isEnabled()) {
			setSettingsEnabled(true);
		}
		Log.d("SET: " + Settings.getInstance().getParentalControl().toString());
	}

	private void enableParentalControl(String password) {
		// A null or empty password shows a toast and leaves both Settings and the screen
		// unchanged.
		if (password != null && password.length() > 0) {
			Settings.getInstance().getParentalControl().enable(getContext(), password);
			setSettingsEnabled(true);
		}
		else {
			Toast.makeText(getContext(), R.string.parental_control_password_empty, Toast.LENGTH_LONG).show();
		}
	}

	private void disableParentalControl() {
		// The preferences are disabled after the stored state is switched off, so the title
		// follows the new state.
		Settings.getInstance().getParentalControl().disable(getContext());
		setSettingsEnabled(false);
	}

	private void setSettingsEnabled(boolean enabled) {
		mContentFilterList.setEnabled(enabled);
		mDontAllowCategory.setEnabled(enabled);
		// The title shows the action the next click will take: while enabled, it reads as the
		// disable action.
		if (enabled) {
			mEnablePreferenceButton.setTitle(R.string.parental_control_disable);
			mEnablePreferenceButton.setSummary(R.string.parental_control_disable_summary);
		}
		else {
			mEnablePreferenceButton.setTitle(R.string.parental_control_enable);
			mEnablePreferenceButton.setSummary(R.string.parental_control_enable_summary);
		}
	}
	
	private boolean isEnabled() {
		// The state comes from the button text. If the title is the enable string, the control is
		// off, and any other title means on. A missing button counts as off.
		String enableTitle = getResources().getString(R.string.parental_control_enable);
		return mEnablePreferenceButton != null && !mEnablePreferenceButton.getTitle().toString().equals(enableTitle);
	}

	private void showPasswordDialog() {
		// The dialog is created on first use and reused, with its title fixed to the enable
		// action.
		if (mPasswordDialog == null) {
			try {
				final View dialogView = getLayoutInflater().inflate(R.layout.parental_control_password_dialog, null);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setTitle(R.string.parental_control_enable);
				
				builder.setView(dialogView);
				
				builder.setPositiveButton(R.string.buttons_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// The text is read before it is reset, because the reset empties the
							// field that getDialogPassword reads.
							enableParentalControl(getDialogPassword(dialogView));
							resetDialogPassword(dialogView);
						}
					}
				);
				builder.setNegativeButton(R.string.buttons_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							resetDialogPassword(dialogView);
						}
					}
				);
				mPasswordDialog = builder.create();
			}
			catch (Exception e) {
				Log.d("showPasswordDialog create: " + e.getMessage());
			}
		}
		try {
			// Errors from showing are only logged, so a failed dialog leaves the screen unchanged.
			mPasswordDialog.show();
		}
		catch (Exception e) {
			Log.d("showPasswordDialog show: " + e.getMessage());
		}
	}

	private void resetDialogPassword(View dialogView) {
		if (dialogView != null) {
			EditText passwordEdit = (EditText) dialogView.findViewById(R.id.parent_control_password_text);
			if (passwordEdit != null) {
				passwordEdit.setText("");
			}
		}
	}
	
	private String getDialogPassword(View dialogView) {
		if (dialogView != null) {
			EditText passwordEdit = (EditText) dialogView.findViewById(R.id.parent_control_password_text);
			if (passwordEdit != null) {
				return passwordEdit.getText().toString();
			}
		}
		return null;
	}
}
