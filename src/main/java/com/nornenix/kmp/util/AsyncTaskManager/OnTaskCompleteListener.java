/*
 * Single callback through which AsyncTaskManager hands back a finished task.
 */
package com.nornenix.kmp.util.AsyncTaskManager;

public interface OnTaskCompleteListener {
	/**
	 * Called on the main thread when a task has finished or was cancelled.
	 */
	void onTaskComplete(Task task);
}
