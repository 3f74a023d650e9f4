/*
 * Owns at most one Task at a time and a ProgressDialog for it. setupTask() starts the task, the
 * task reports back through onTaskDone(), and deliver() hands it to the listener and frees the
 * slot. mEnabled gates delivery, so an activity can hold results until it is ready.
 */
package com.nornenix.kmp.util.AsyncTaskManager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.nornenix.kmp.api.util.Log;

/**
 * Runs one Task at a time for an activity, showing a progress dialog with the task's message.
 * Results reach the listener only while enabled; a task that ends while disabled is delivered on
 * setEnabled(true). Across a configuration change retainTask() hands the task to the next
 * activity, whose manager takes it back with handleRetainedTask().
 */
public class AsyncTaskManager {
	private OnTaskCompleteListener mListener;
	private ProgressDialog mDialog;
	private Task mTask;
	/**
	 * Starts false, so nothing is delivered until the activity calls setEnabled(true).
	 */
	private boolean mEnabled = false;
	private boolean mDialogHidden = false;

	public AsyncTaskManager(Activity activity, OnTaskCompleteListener listener) {
		mListener = listener;
		mDialog = new ProgressDialog(activity);
		mDialog.setIndeterminate(true);
		// Cancelling the dialog cancels the task; activities may set their own listener.
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (mTask != null) {
					mTask.cancel(true);
				}
			}
		});
	}

	/**
	 * Starts the task; false when another task is still working or the start failed.
	 */
	public boolean setupTask(Task task) {
		if (isWorking()) {
			Log.d("AsyncTaskManager: busy with " + mTask.getCommandName());
			return false;
		}
		mTask = task;
		mTask.setManager(this);
		showDialog();
		try {
			mTask.execute();
		} catch (Exception e) {
			Log.d("AsyncTaskManager: " + e.getMessage());
			// The slot is freed and the dialog hidden, so a failed start leaves the manager idle
			// and ready for another setupTask().
			mTask = null;
			hideDialog();
			return false;
		}
		return true;
	}

	public Task getTask() {
		return mTask;
	}

	public ProgressDialog getDialog() {
		return mDialog;
	}

	/**
	 * Hides the dialog of the current or next task; it is shown again from the task after that.
	 */
	public void setDialogHidden(boolean hidden) {
		mDialogHidden = hidden;
		if (hidden) {
			hideDialog();
		} else if (isWorking()) {
			showDialog();
		}
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
		// A task that finished while disabled is still in mTask with isDone() true, so enabling
		// delivers it now.
		if (mEnabled && mTask != null && mTask.isDone()) {
			deliver();
		}
	}

	public boolean isWorking() {
		return mTask != null && !mTask.isDone();
	}

	/**
	 * For onRetainNonConfigurationInstance: detaches the task (null when there is none).
	 */
	public Object retainTask() {
		hideDialog();
		Task task = mTask;
		if (task != null) {
			task.setManager(null);
		}
		// With mTask null, this manager no longer shows a dialog for, cancels or delivers that
		// task.
		mTask = null;
		return task;
	}

	/**
	 * Takes back a task from retainTask(); anything else is ignored.
	 */
	public void handleRetainedTask(Object instance) {
		if (instance instanceof Task) {
			mTask = (Task) instance;
			// A task that finished during the handover gets no dialog; it waits in mTask until
			// setEnabled(true) delivers it.
			if (!mTask.isDone()) {
				showDialog();
			}
			mTask.setManager(this);
		}
	}

	void onTaskDone(Task task) {
		// Ignores a task this manager no longer holds, such as one handed over by retainTask().
		if (task != mTask) {
			return;
		}
		hideDialog();
		mDialogHidden = false;
		if (mEnabled) {
			deliver();
		}
	}

	private void deliver() {
		Task task = mTask;
		// mTask is cleared before the listener runs, so the listener can start the next task with
		// setupTask() without being refused as busy.
		mTask = null;
		mListener.onTaskComplete(task);
	}

	private void showDialog() {
		if (mDialogHidden || mTask == null) {
			return;
		}
		try {
			mDialog.setMessage(mTask.getMessage());
			mDialog.show();
		} catch (Exception e) {
			Log.d("AsyncTaskManager: " + e.getMessage());
		}
	}

	private void hideDialog() {
		try {
			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}
		} catch (Exception e) {
			Log.d("AsyncTaskManager: " + e.getMessage());
		}
	}
}
