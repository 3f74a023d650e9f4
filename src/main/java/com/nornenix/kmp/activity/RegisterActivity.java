/*
 * Checks the form locally, then runs one RegisterCommand through a lazily created
 * AsyncTaskManager, which carries a running task across rotation through retainTask and
 * handleRetainedTask. onTaskComplete ignores null, cancelled and differently named tasks. A User
 * result finishes the activity with the "registered" extra; anything else keeps the form open and
 * shows an error dialog.
 */
package com.nornenix.kmp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.nornenix.kmp.R;
import com.nornenix.kmp.activity.action.HomeAction;
import com.nornenix.kmp.activity.helper.AccountHelper;
import com.nornenix.kmp.api.model.User;
import com.nornenix.kmp.api.util.Log;
import com.nornenix.kmp.util.AsyncTaskManager.AsyncTaskManager;
import com.nornenix.kmp.util.AsyncTaskManager.Command.RegisterCommand;
import com.nornenix.kmp.util.AsyncTaskManager.OnTaskCompleteListener;
import com.nornenix.kmp.util.AsyncTaskManager.Task;
import com.nornenix.kmp.widget.ActionBar;

/**
 * Registers a new account; the service logs the new user in. Returns
 * LoginActivity.ACTIVITY_RESULT_OK with "registered" true.
 */
public class RegisterActivity extends Activity implements OnTaskCompleteListener {
	private ActionBar mActionBar;
	private EditText mEmail;
	private EditText mPassword;
	private EditText mPasswordRepeat;
	private AsyncTaskManager mAsyncTaskManager;

	private View.OnClickListener mRegisterClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Nothing is sent unless every check passes, so a request always carries a non-empty,
			// checked email and two matching passwords.
			if (isValidated()) {
				sendRegisterRequest(mEmail.getText().toString(), mPassword.getText().toString());
			}
		}
	};

	public Context getContext() {
		return this;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		mActionBar = (ActionBar) findViewById(R.id.actionbar);
		mActionBar.setEnabledMenu(false);
		mActionBar.setTitle(getString(R.string.register_title));
		mActionBar.setHomeAction(new HomeAction(this));
		mActionBar.setDisplayHomeAsUpEnabled(true);

		mEmail = (EditText) findViewById(R.id.register_email_text);
		mPassword = (EditText) findViewById(R.id.register_password_text);
		mPasswordRepeat = (EditText) findViewById(R.id.register_password_repeat_text);
		Button registerButton = (Button) findViewById(R.id.register_button);
		registerButton.setOnClickListener(mRegisterClickListener);
	}

	private AsyncTaskManager getAsyncTaskManager() {
		if (mAsyncTaskManager == null) {
			mAsyncTaskManager = new AsyncTaskManager(this, this);
			// Picks up a task retained before a configuration change, so its result reaches this
			// instance.
			mAsyncTaskManager.handleRetainedTask(getLastNonConfigurationInstance());
		}
		return mAsyncTaskManager;
	}

	/**
	 * Sets the fields' errors; true when the email is valid and both passwords are non-empty and
	 * equal.
	 */
	private boolean isValidated() {
		String email = mEmail.getText().toString();
		String password = mPassword.getText().toString();
		String passwordRepeat = mPasswordRepeat.getText().toString();
		boolean result = true;

		// Errors left from an earlier attempt are cleared first, so only the current problems stay
		// marked.
		mEmail.setError(null);
		mPassword.setError(null);
		mPasswordRepeat.setError(null);

		// The email and password checks are independent, so one tap can mark both fields.
		if (email.length() == 0) {
			mEmail.setError(getString(R.string.validate_login_email_empty));
			result = false;
		} else if (!AccountHelper.checkEmail(email)) {
			mEmail.setError(getString(R.string.validate_login_email_notvalid));
			result = false;
		}

		if (password.length() == 0) {
			mPassword.setError(getString(R.string.validate_login_password_empty));
			result = false;
		} else if (!password.equals(passwordRepeat)) {
			mPasswordRepeat.setError(getString(R.string.register_password_mismatch));
			result = false;
		}
		return result;
	}

	private void sendRegisterRequest(String email, String password) {
		Task task = new Task(new RegisterCommand(email, password));
		task.setMessage(getString(R.string.register_loading));
		getAsyncTaskManager().setupTask(task);
	}

	@Override
	public void onTaskComplete(Task task) {
		// A cancelled registration leaves the form as it was and shows no message.
		if (task == null || task.isCancelled()) return;
		if (!task.getCommandName().equals("Register")) return;

		Object result = null;
		try {
			// If get throws, result stays null and goes down the same error path as any answer
			// that is not a User.
			result = task.get();
		} catch (Exception e) {
			Log.d("onRegister: " + e.getMessage());
		}

		if (result instanceof User) {
			Intent resultIntent = new Intent();
			resultIntent.putExtra("registered", true);
			setResult(LoginActivity.ACTIVITY_RESULT_OK, resultIntent);
			finish();
		} else {
			// a refused registration shows the service's reason
			String message = null;
			// For example, an Exception with a null message shows error_internal.
			if (result instanceof Exception) message = ((Exception) result).getMessage();
			if (message == null || message.length() == 0) message = getString(R.string.error_internal);
			showErrorDialog(message);
		}
	}

	private void showErrorDialog(String message) {
		// Building or showing the dialog can throw. A failure is only logged, and the form stays
		// usable.
		try {
			new AlertDialog.Builder(getContext())
				.setTitle(R.string.register_error_title)
					.setMessage(message)
						.setPositiveButton(R.string.buttons_ok, null)
							.show();
		} catch (Exception e) {
			Log.d("showErrorDialog(): " + e.getMessage());
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Hands a running registration to the next instance across a configuration change.
		return getAsyncTaskManager().retainTask();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with setEnabled(false) in onPause, so the manager is enabled only while the
		// activity is resumed.
		getAsyncTaskManager().setEnabled(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getAsyncTaskManager().setEnabled(false);
	}
}
