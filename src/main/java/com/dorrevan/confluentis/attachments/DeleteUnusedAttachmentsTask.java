/*
 * Long-running task that deletes the attachments in a map from space id to attachment ids. It
 * hands the map to UnusedAttachmentsManager inside one transaction, passing itself and the
 * inherited progress so the manager can update counts.
 */
package com.dorrevan.confluentis.attachments;

import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import java.util.Map;
import java.util.Set;

public class DeleteUnusedAttachmentsTask extends AbstractUnusedAttachmentsTask {
	private static final String TASK_NAME = "Delete Unused Attachments";
	private final TransactionTemplate transactionTemplate;
	private final UnusedAttachmentsManager unusedAttachmentsManager;
	private final boolean notifyWatchers;
	/**
	 * A boxed Long, so a null passed to the constructor reaches the manager unchanged.
	 */
	private final Long adminSpaceId;
	private final Map<Long, Set<Long>> unusedAttachmentsMap;
	
	public DeleteUnusedAttachmentsTask(TransactionTemplate transactionTemplate, UnusedAttachmentsManager unusedAttachmentsManager, boolean notifyWatchers, Long spaceId, Map<Long, Set<Long>> unusedAttachmentsMap) {
		this.transactionTemplate = transactionTemplate;
		this.unusedAttachmentsManager = unusedAttachmentsManager;
		this.notifyWatchers = notifyWatchers;
		this.adminSpaceId = spaceId;
		this.unusedAttachmentsMap = unusedAttachmentsMap;
	}
	
	@Override
	protected void runInternal() {
		// All deletion runs in a single transaction callback. DeleteUnusedAttachmentsTask.this is
		// needed, because a plain this inside the anonymous class would be the callback.
		this.transactionTemplate.execute(new TransactionCallback() {
			public Object doInTransaction() {
				unusedAttachmentsManager.deleteUnusedAttachments(DeleteUnusedAttachmentsTask.this, progress, notifyWatchers, adminSpaceId, unusedAttachmentsMap);
				return null;
			}
		});
	}

	public String getName() {
		return TASK_NAME;
	}
}
