/*
 * Long-running task that runs UnusedAttachmentsManager.findUnusedAttachments inside one
 * transaction, passing itself and the inherited progress. It also carries a save flag that callers
 * set and read through its accessors.
 */
package com.dorrevan.confluentis.attachments;

import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;

public class FindUnusedAttachmentsTask extends AbstractUnusedAttachmentsTask {
	private static final String TASK_NAME = "Find Unused Attachments";
	private final TransactionTemplate transactionTemplate;
	private final UnusedAttachmentsManager unusedAttachmentsManager;
	/**
	 * Not final, and false unless setSaveTask is called.
	 */
	private boolean isSaveTask;
	
	public FindUnusedAttachmentsTask(TransactionTemplate transactionTemplate, UnusedAttachmentsManager unusedAttachmentsManager) {
		this.transactionTemplate = transactionTemplate;
		this.unusedAttachmentsManager = unusedAttachmentsManager;
	}
	
	@Override
	protected void runInternal() {
		// The manager receives FindUnusedAttachmentsTask.this rather than the callback, so it can
		// reach the task's cancel flag and save setting.
		this.transactionTemplate.execute(new TransactionCallback() {
			public Object doInTransaction() {
				unusedAttachmentsManager.findUnusedAttachments(FindUnusedAttachmentsTask.this, progress);
				return null;
			}
		});
	}

	public String getName() {
		return TASK_NAME;
	}
	
	public boolean isSaveTask() {
		return this.isSaveTask;
	}
	
	public void setSaveTask(boolean isSaveTask) {
		this.isSaveTask = isSaveTask;
	}
}
