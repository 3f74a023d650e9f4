/*
 * Shows the main settings screen from an XML preference resource inside a layout with a custom
 * action bar, and attaches listeners to a few preferences looked up by key. Opening
 * parental-control settings goes straight through when that control is off, and otherwise only
 * after a password dialog matches the stored password. The auto-login checkbox and the clear-data
 * dialog both change the shared AuthSetting and then persist it on a background thread through
 * saveAuthSettings. Any preference the resource lacks is skipped by null checks.
 */
package com.nornenix.kmp.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.nornenix.kmp.R;
import com.nornenix.kmp.ScreenHelper;
import com.nornenix.kmp.Settings;
import com.nornenix.kmp.activity.action.HomeAction;
import com.nornenix.kmp.activity.helper.AccountHelper;
import com.nornenix.kmp.api.util.Log;
import com.nornenix.kmp.model.AuthSetting;
import com.nornenix.kmp.widget.ActionBar;

public class PreferencesActivity extends PreferenceActivity {

	private ActionBar mActionBar;
	/**
	 * Built on the first showPasswordDialog call and reused afterwards, so its view and any typed
	 * text survive between showings; that is why both buttons clear the field.
	 */
	private AlertDialog mPasswordDialog;
	/**
	 * Kept so the clear-data confirmation can re-check the box after resetting the stored account.
	 */
	private CheckBoxPreference mUserAutoLogin;
	
	private Preference.OnPreferenceClickListener mOnParentalControlClickListener = new Preference.OnPreferenceClickListener() {
		public boolean onPreferenceClick(android.preference.Preference preference) {
			// When parental control is off there is no password to check, so the settings screen
			// opens directly.
			if (!Settings.getInstance().getParentalControl().isEnabled()) {
				startActivity(new Intent("com.nornenix.kmp.action.PREFERENCE_PARENTAL_CONTROL"));
			}
			else {
				showPasswordDialog();
			}
			// Returning true marks the click as handled.
			return true; 
		};
	};
	
	private Preference.OnPreferenceClickListener mOnClearUserDataListener = new Preference.OnPreferenceClickListener() {
		public boolean onPreferenceClick(android.preference.Preference preference) {
			showClearConfirmDialog();
			return true; 
		};
	};
	
	private Preference.OnPreferenceChangeListener mOnUserAutoLoginChange = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// A CheckBoxPreference reports its new state as a Boolean, so the cast holds for the
			// key this listener is attached to.
			boolean stayLogged = (Boolean)newValue;
			AuthSetting auth = AccountHelper.getAuthSetting(getContext());
			// Without a stored AuthSetting, nothing is saved, but the checkbox change is still
			// accepted because the method returns true.
			if (auth != null) {
				auth.setStayLogged(stayLogged);
				saveAuthSettings();
				Log.d("PreferencesActivity: change auto login");
			}
			return true;
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before init(), because findPreference only finds preferences that are already
		// loaded.
		addPreferencesFromResource(R.xml.preferences);
		
		setContentView(R.layout.activity_preferences);
		init();
	}
	
	public Context getContext() {
		return this;
	}
	
	private void init() {
		mActionBar = (ActionBar) findViewById(R.id.actionbar);

		mActionBar.setTitle(getString(R.string.activity_preferences));
		mActionBar.setHomeAction(new HomeAction(this));
		mActionBar.setDisplayHomeAsUpEnabled(true);
		
		Preference clearUserData = findPreference("clearUserData");
		if (clearUserData != null) {
			clearUserData.setOnPreferenceClickListener(mOnClearUserDataListener);
		}
		
		PreferenceScreen screen = (PreferenceScreen)findPreference("preferencescreen_main");
		Preference appOnlyChannelList = findPreference("appOnlyChannelList");
		if (screen != null && appOnlyChannelList != null) {
			// The channel-list option stays on large screens or when that setting is already on.
			// Example: a small screen with the setting off removes it from the main screen.
			if (!ScreenHelper.isLargeScreen() && !Settings.getInstance().getApplication().isShowOnlyChannelsList()) {
				screen.removePreference(appOnlyChannelList);
			}
		}
		mUserAutoLogin = (CheckBoxPreference)findPreference("userAutoLogin");
		if (mUserAutoLogin != null) {
			mUserAutoLogin.setOnPreferenceChangeListener(mOnUserAutoLoginChange);
			// Sets the checkbox from the stored auth flag, so it shows the account's real state
			// rather than only the value saved for the preference.
			AuthSetting auth = AccountHelper.getAuthSetting(getContext());
			if (auth != null) {
				mUserAutoLogin.setChecked(auth.isStayLogged());
			}
		}
		
		PreferenceScreen parentalControlScreen = (PreferenceScreen)findPreference("appParentalControl");
		if (parentalControlScreen != null) {
			parentalControlScreen.setOnPreferenceClickListener(mOnParentalControlClickListener);
		}
	}
	
	private void showPasswordDialog() {
		// On later calls the cached dialog is shown again without rebuilding it.
		if (mPasswordDialog == null) {
			try {
				final View dialogView = getLayoutInflater().inflate(R.layout.parental_control_password_dialog, null);
				
				TextView passwordTitle = (TextView) dialogView.findViewById(R.id.parent_control_password_title);
				if (passwordTitle != null) {
					passwordTitle.setText(R.string.parental_control_password_input);
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setTitle(R.string.activity_preferences_parental_control);
				
				builder.setView(dialogView);
				
				builder.setPositiveButton(R.string.buttons_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							String password = getDialogPassword(dialogView);
							String validPassword = Settings.getInstance().getParentalControl().getPassword();
							// Empty input does nothing and the dialog just closes. Non-empty input
							// is cleared before the compare, so the next showing starts blank
							// whether or not the password matched.
							if (password != null && password.length() > 0) {
								resetDialogPassword(dialogView);
								// The typed text is the receiver, so a null stored password
								// compares as unequal and shows the wrong-password toast.
								if (password.equals(validPassword)) {
									startActivity(new Intent("com.nornenix.kmp.action.PREFERENCE_PARENTAL_CONTROL"));
								}
								else {
									Toast.makeText(getContext(), R.string.parental_control_password_wrong, Toast.LENGTH_LONG).show();
								}
							}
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
	
	/**
	 * Each saveAuthSettings call runs this same Runnable on a new Thread. Save errors are logged
	 * and go no further.
	 */
	private Runnable mSaveAuthRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				AccountHelper.saveAuth(getContext());
			}
			catch (Exception e) {
				Log.d(e.getMessage());
			}
		}
	};
	
	private void saveAuthSettings() {
		// Saving is done off the UI thread so the preference callbacks return at once.
		Thread thread = new Thread(mSaveAuthRunnable);
		thread.start();
	}
	
	private void showClearConfirmDialog() {
		try {
			new AlertDialog.Builder(getContext())
					.setTitle(R.string.preferences_clearuserdata_dialog_title)
					.setMessage(R.string.preferences_clearuserdata_dialog_message)
					.setPositiveButton(R.string.buttons_yes, 
		            new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							Log.d("PreferencesActivity: clear user data");
							if (mUserAutoLogin != null) {
								// Re-checked to match the stayLogged value set to true below, so
								// the screen and the stored setting agree.
								mUserAutoLogin.setChecked(true);
							}
							AuthSetting auth = AccountHelper.getAuthSetting(getContext());
							if (auth != null) {
								// Clears the saved login and password. When no AuthSetting exists,
								// only the checkbox changes and nothing is saved.
								auth.setLogin("");
								auth.setPassword("");
								auth.setStayLogged(true);
								saveAuthSettings();
							}
						}
					}).setNegativeButton(R.string.buttons_no, null)
					.setCancelable(false)
					.show();
		}
		catch (Exception e) {
			Log.d("showClearConfirmDialog(): " + e.getMessage());
		}
	}
}
