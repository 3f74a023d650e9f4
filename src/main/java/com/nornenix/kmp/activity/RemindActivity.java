/*
 * A click checks the email and starts one RemindCommand through a lazily created AsyncTaskManager.
 * The manager carries a running task across rotation and is enabled only while the activity is
 * resumed. onTaskComplete writes the outcome into a text view and never closes the screen, so the
 * user can correct the address and send again.
 */
package com.nornenix.kmp.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.nornenix.kmp.R;
import com.nornenix.kmp.activity.action.HomeAction;
import com.nornenix.kmp.activity.helper.AccountHelper;
import com.nornenix.kmp.api.util.Log;
import com.nornenix.kmp.util.AsyncTaskManager.AsyncTaskManager;
import com.nornenix.kmp.util.AsyncTaskManager.Command.RemindCommand;
import com.nornenix.kmp.util.AsyncTaskManager.OnTaskCompleteListener;
import com.nornenix.kmp.util.AsyncTaskManager.Task;
import com.nornenix.kmp.widget.ActionBar;

/**
 * Password reminder: asks the service to send it to the given email and shows the answer or the
 * error.
 */
public class RemindActivity extends Activity implements OnTaskCompleteListener {
	private ActionBar mActionBar;
	private EditText mEmail;
	private TextView mResult;
	private AsyncTaskManager mAsyncTaskManager;

	private View.OnClickListener mRemindClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String email = mEmail.getText().toString();
			// The previous outcome is cleared first, so an old message never stands next to a new
			// validation error or a new request.
			mResult.setText("");
			if (email.length() == 0) {
				mEmail.setError(getString(R.string.validate_login_email_empty));
			} else if (!AccountHelper.checkEmail(email)) {
				mEmail.setError(getString(R.string.validate_login_email_notvalid));
			} else {
				// Removes a validation error left from an earlier tap before the request goes out.
				mEmail.setError(null);
				sendRemindRequest(email);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remind);

		mActionBar = (ActionBar) findViewById(R.id.actionbar);
		mActionBar.setEnabledMenu(false);
		mActionBar.setTitle(getString(R.string.remind_title));
		mActionBar.setHomeAction(new HomeAction(this));
		mActionBar.setDisplayHomeAsUpEnabled(true);

		mEmail = (EditText) findViewById(R.id.remind_email_text);
		mResult = (TextView) findViewById(R.id.remind_result);
		Button remindButton = (Button) findViewById(R.id.remind_button);
		remindButton.setOnClickListener(mRemindClickListener);
	}

	private AsyncTaskManager getAsyncTaskManager() {
		if (mAsyncTaskManager == null) {
			mAsyncTaskManager = new AsyncTaskManager(this, this);
			// Reattaches a task retained before a configuration change.
			mAsyncTaskManager.handleRetainedTask(getLastNonConfigurationInstance());
		}
		return mAsyncTaskManager;
	}

	private void sendRemindRequest(String email) {
		Task task = new Task(new RemindCommand(email));
		task.setMessage(getString(R.string.remind_loading));
		getAsyncTaskManager().setupTask(task);
	}

	@Override
	public void onTaskComplete(Task task) {
		// A cancelled task or one with another name leaves the result text empty, as the click
		// left it.
		if (task == null || task.isCancelled()) return;
		if (!task.getCommandName().equals("Remind")) return;

		Object result = null;
		try {
			result = task.get();
		} catch (Exception e) {
			Log.d("onRemind: " + e.getMessage());
		}

		// the service's answer, or its error
		String message = null;
		// If get throws, result stays null. That case, a null or blank message, and a result of
		// any other type all end up showing error_internal.
		if (result instanceof String) message = (String) result;
		if (result instanceof Exception) message = ((Exception) result).getMessage();
		if (message == null || message.length() == 0) message = getString(R.string.error_internal);
		mResult.setText(message);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Passes a running request to the next instance after a configuration change.
		return getAsyncTaskManager().retainTask();
	}

	@Override
	protected void onResume() {
		super.onResume();
		getAsyncTaskManager().setEnabled(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getAsyncTaskManager().setEnabled(false);
	}
}
