/*
 * Subclasses give a fixed name and do their blocking work in execute(), which may throw.
 */
package com.nornenix.kmp.util.AsyncTaskManager.Command;

/**
 * One job run by a Task on a background thread. getName() is the string the activities compare.
 */
public abstract class Command {
	public abstract String getName();

	public abstract Object execute() throws Exception;
}
