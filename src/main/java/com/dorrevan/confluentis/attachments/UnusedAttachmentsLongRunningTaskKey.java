/*
 * Immutable pairing of a user with a long-running task id, both set once in the constructor and
 * exposed through getters.
 */
package com.dorrevan.confluentis.attachments;

import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.user.User;

public class UnusedAttachmentsLongRunningTaskKey {

	private final User user;
	private final LongRunningTaskId taskId;
	
	public UnusedAttachmentsLongRunningTaskKey(User user, LongRunningTaskId taskId) {
		this.user = user;
		this.taskId = taskId;
	}
	
	public User getUser() {
		return user;
	}
	
	public LongRunningTaskId getTaskId() {
		return taskId;
	}
}
