/*
 * Runs a Command off the main thread as an AsyncTask and reports the finished task to whichever
 * AsyncTaskManager is attached at that moment. A normal end and a cancel both go through finish,
 * which sets mDone before telling the manager. A task that ends while no manager is attached keeps
 * mDone set, so the next setManager call delivers it instead.
 */
package com.nornenix.kmp.util.AsyncTaskManager;

import android.os.AsyncTask;

import com.nornenix.kmp.api.util.Log;
import com.nornenix.kmp.util.AsyncTaskManager.Command.Command;

/**
 * Runs a Command in the background. When the command throws, the result is the Exception itself,
 * so callers that check the result's type see no usable value and may read its message.
 */
public class Task extends AsyncTask<Void, String, Object> {
	private Command mCommand;
	private String mMessage;
	private AsyncTaskManager mManager;
	private boolean mDone;

	public Task(Command command) {
		mCommand = command;
	}

	public String getCommandName() {
		return mCommand.getName();
	}

	public String getMessage() {
		return mMessage;
	}

	public void setMessage(String message) {
		mMessage = message;
	}

	boolean isDone() {
		return mDone;
	}

	/**
	 * The manager the result goes to; null while the task is retained between two activities.
	 */
	void setManager(AsyncTaskManager manager) {
		mManager = manager;
		// Delivers a result that arrived while the task was detached; without this check a task
		// that finished between two activities would never reach a manager.
		if (mManager != null && mDone) {
			mManager.onTaskDone(this);
		}
	}

	@Override
	protected Object doInBackground(Void... params) {
		try {
			return mCommand.execute();
		} catch (Exception e) {
			Log.d("Task " + getCommandName() + ": " + e.getMessage());
			return e;
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		finish();
	}

	@Override
	protected void onCancelled() {
		finish();
	}

	private void finish() {
		// Set before the callback so the manager, and any later setManager, sees the task as done.
		mDone = true;
		if (mManager != null) {
			mManager.onTaskDone(this);
		}
	}
}
