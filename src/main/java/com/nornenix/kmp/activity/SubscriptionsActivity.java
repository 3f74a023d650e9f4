/*
 * The activity supplies the action bar, the AsyncTaskManager and a lazily created
 * SubscriptionsHelper, and the two getters for manager and helper are public. Finished tasks named
 * "Subscriptions" go to the helper's onSubscriptions. The helper's isLoaded decides whether a
 * cancelled task closes the screen.
 */
package com.nornenix.kmp.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.nornenix.kmp.R;
import com.nornenix.kmp.activity.action.HomeAction;
import com.nornenix.kmp.activity.action.SubscriptionsRefreshAction;
import com.nornenix.kmp.activity.helper.SubscriptionsHelper;
import com.nornenix.kmp.api.util.Log;
import com.nornenix.kmp.util.AsyncTaskManager.AsyncTaskManager;
import com.nornenix.kmp.util.AsyncTaskManager.OnTaskCompleteListener;
import com.nornenix.kmp.util.AsyncTaskManager.Task;
import com.nornenix.kmp.widget.ActionBar;

/**
 * Packages on sale, the cart and its checkout. Returns MainActivity.ACTIVITY_RESULT_OK when a
 * guest has to log in before checking out.
 */
public class SubscriptionsActivity extends Activity implements OnTaskCompleteListener {
	private ActionBar mActionBar;
	private SubscriptionsRefreshAction mRefreshAction;
	private SubscriptionsHelper mSubscriptionsHelper;
	private AsyncTaskManager mAsyncTaskManager;

	public Context getContext() {
		return this;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_subscriptions);
		initActionBar();
		// Must come after initActionBar, which creates mRefreshAction. In the other order this
		// line would call a method on null.
		mRefreshAction.setHelper(getSubscriptionsHelper());
	}

	public AsyncTaskManager getAsyncTaskManager() {
		if (mAsyncTaskManager == null) {
			mAsyncTaskManager = new AsyncTaskManager(this, this);
			// Reattaches a task retained before a configuration change, so its result reaches this
			// instance.
			mAsyncTaskManager.handleRetainedTask(getLastNonConfigurationInstance());
		}
		return mAsyncTaskManager;
	}

	/**
	 * Created once per activity instance on first use, so the refresh action and onTaskComplete
	 * work with the same helper and its loaded state.
	 */
	public SubscriptionsHelper getSubscriptionsHelper() {
		if (mSubscriptionsHelper == null) {
			mSubscriptionsHelper = new SubscriptionsHelper(this);
		}
		return mSubscriptionsHelper;
	}

	private void initActionBar() {
		mActionBar = (ActionBar) findViewById(R.id.actionbar);
		mActionBar.setEnabledMenu(false);
		mActionBar.setTitle(getString(R.string.subscriptions_title));
		mActionBar.setHomeAction(new HomeAction(this));
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mRefreshAction = new SubscriptionsRefreshAction(getString(R.string.subscriptions_refresh));
		mActionBar.addAction(mRefreshAction);
	}

	/**
	 * A guest's checkout: MainActivity opens the login with "beforeSubscription".
	 */
	public void loginBeforeSubscription() {
		// Only the result code is returned, with no data intent.
		setResult(MainActivity.ACTIVITY_RESULT_OK);
		finish();
	}

	@Override
	public void onTaskComplete(Task task) {
		if (task == null) {
			Log.d("Subscriptions onTaskComplete: null");
		} else if (task.isCancelled()) {
			// nothing loaded to show
			if (!getSubscriptionsHelper().isLoaded()) {
				finish();
			}
		} else if (task.getCommandName().equals("Subscriptions")) {
			getSubscriptionsHelper().onSubscriptions(task);
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Passes a running task to the next instance across a configuration change.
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
