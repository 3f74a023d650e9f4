/*
 * Two requests run through one AsyncTaskManager. onCreate starts the country download, a tap on a
 * row sends the chosen name, and onTaskComplete routes each finished Task by its command name to
 * onCountries or onLocation. The manager is created lazily, picks up a task retained across a
 * configuration change, and is enabled only between onResume and onPause. mIsLoaded records
 * whether a list ever arrived, and that decides whether a cancelled task closes the screen.
 */
package com.nornenix.kmp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.nornenix.kmp.R;
import com.nornenix.kmp.activity.action.HomeAction;
import com.nornenix.kmp.api.model.User;
import com.nornenix.kmp.api.util.Log;
import com.nornenix.kmp.util.AsyncTaskManager.AsyncTaskManager;
import com.nornenix.kmp.util.AsyncTaskManager.Command.CountriesCommand;
import com.nornenix.kmp.util.AsyncTaskManager.Command.LocationCommand;
import com.nornenix.kmp.util.AsyncTaskManager.OnTaskCompleteListener;
import com.nornenix.kmp.util.AsyncTaskManager.Task;
import com.nornenix.kmp.widget.ActionBar;

import java.util.Vector;

/**
 * The user picks a country from the service's list; the service stores it. Returns
 * LoginActivity.ACTIVITY_RESULT_OK once the user is located.
 */
public class LocationActivity extends Activity implements OnTaskCompleteListener {
	private ActionBar mActionBar;
	private ListView mListView;
	/**
	 * The same Vector backs the adapter, so a row position indexes straight into it to get the
	 * tapped country.
	 */
	private Vector<String> mCountries = new Vector<String>();
	/**
	 * False until a country list is shown. Until then a cancelled task finishes the activity;
	 * after that, the user keeps the list.
	 */
	private boolean mIsLoaded;
	private AsyncTaskManager mAsyncTaskManager;

	private AdapterView.OnItemClickListener mOnItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			sendLocationRequest(mCountries.get(position));
		}
	};

	public Context getContext() {
		return this;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location);

		mActionBar = (ActionBar) findViewById(R.id.actionbar);
		mActionBar.setEnabledMenu(false);
		mActionBar.setTitle(getString(R.string.location_title));
		mActionBar.setHomeAction(new HomeAction(this));
		mActionBar.setDisplayHomeAsUpEnabled(true);

		mListView = (ListView) findViewById(R.id.location_list);
		mListView.setOnItemClickListener(mOnItemClick);

		mIsLoaded = false;
		sendCountriesRequest();
	}

	private AsyncTaskManager getAsyncTaskManager() {
		if (mAsyncTaskManager == null) {
			mAsyncTaskManager = new AsyncTaskManager(this, this);
			// Reattaches a task handed over by onRetainNonConfigurationInstance, so a request
			// still running when the screen rotates delivers its result to this new instance.
			mAsyncTaskManager.handleRetainedTask(getLastNonConfigurationInstance());
		}
		return mAsyncTaskManager;
	}

	private void sendCountriesRequest() {
		Task task = new Task(new CountriesCommand());
		task.setMessage(getString(R.string.location_loading));
		getAsyncTaskManager().setupTask(task);
	}

	private void sendLocationRequest(String country) {
		Task task = new Task(new LocationCommand(country));
		task.setMessage(getString(R.string.location_saving));
		getAsyncTaskManager().setupTask(task);
	}

	@Override
	public void onTaskComplete(Task task) {
		if (task == null) {
			Log.d("Location onTaskComplete: null");
		} else if (task.isCancelled()) {
			// nothing loaded to choose from
			if (!mIsLoaded) finish();
		} else if (task.getCommandName().equals("Countries")) {
			onCountries(task);
		} else if (task.getCommandName().equals("Location")) {
			onLocation(task);
		}
	}

	@SuppressWarnings("unchecked")
	private void onCountries(Task task) {
		try {
			Object result = task.get();
			// Any other result, or an exception from get, falls through to the retry dialog below.
			if (result instanceof Vector) {
				mCountries = (Vector<String>) result;
				mListView.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, mCountries));
				mIsLoaded = true;
				return;
			}
		} catch (Exception e) {
			Log.d("onCountries: " + e.getMessage());
		}

		try {
			// The dialog cannot be cancelled, so the user must either retry, which sends a new
			// countries request, or close the screen.
			new AlertDialog.Builder(getContext()).setTitle(R.string.location_error_title).setMessage(R.string.location_error_countries).
					setPositiveButton(R.string.buttons_retry, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							sendCountriesRequest();
						}
					}).setNegativeButton(R.string.buttons_close, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
			}).setCancelable(false).show();
		} catch (Exception e) {
			Log.d("showErrorDialog(): " + e.getMessage());
		}
	}

	private void onLocation(Task task) {
		Object result = null;
		try {
			result = task.get();
		} catch (Exception e) {
			Log.d("onLocation: " + e.getMessage());
		}

		// Only a User result counts as success. The caller receives
		// LoginActivity.ACTIVITY_RESULT_OK with no data intent.
		if (result instanceof User) {
			setResult(LoginActivity.ACTIVITY_RESULT_OK);
			finish();
		} else {
			String message = null;
			// An Exception result supplies its message. A null or blank message, or any other
			// result, falls back to error_internal, and the list stays open for another choice.
			if (result instanceof Exception) message = ((Exception) result).getMessage();
			if (message == null || message.length() == 0) message = getString(R.string.error_internal);
			try {
				new AlertDialog.Builder(getContext())
					.setTitle(R.string.location_error_title)
						.setMessage(message)
							.setPositiveButton(R.string.buttons_ok, null)
								.show();
			} catch (Exception e) {
				Log.d("showErrorDialog(): " + e.getMessage());
			}
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Passes the running task to the next instance across a configuration change.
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
