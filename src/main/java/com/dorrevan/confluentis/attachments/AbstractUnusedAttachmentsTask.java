/*
 * Base for the plugin's long-running tasks: it reports progress by reading the inherited progress
 * object, and holds a cancel flag and a task id set by the caller.
 */
package com.dorrevan.confluentis.attachments;

import com.dorrevan.confluentis.UnusedAttachmentsPluginComponent;
import com.atlassian.confluence.util.longrunning.ConfluenceAbstractLongRunningTask;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;

public abstract class AbstractUnusedAttachmentsTask extends ConfluenceAbstractLongRunningTask implements UnusedAttachmentsPluginComponent {
	/**
	 * Volatile so that a cancel() from another thread is seen by the running task without locking;
	 * cancel() only sets this flag, so the work must check isCancelled() to stop.
	 */
	private volatile boolean isCancelled;
	private LongRunningTaskId taskId;
	
	public int getCurrentCount() {
		// return current count
		return this.progress.getCurrentCount();
	}

	public int getTotal() {
		// return total
		return this.progress.getTotal();
	}
	
	public boolean isCancelled() {
		return this.isCancelled;
	}
	
	public void cancel() {
		this.isCancelled = true;
	}
	
	public LongRunningTaskId getTaskId() {
		return this.taskId;
	}

	public void setTaskId(LongRunningTaskId taskId) {
		this.taskId = taskId;
	}
}
