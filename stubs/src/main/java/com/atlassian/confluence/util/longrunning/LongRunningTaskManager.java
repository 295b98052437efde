// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.confluence.util.longrunning;

import com.atlassian.core.task.longrunning.LongRunningTask;
import com.atlassian.user.User;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Runs each started task on a thread of its own and keeps it until told to stop tracking it. */
public class LongRunningTaskManager {
	private final Map<LongRunningTaskId, LongRunningTask> tasks = new ConcurrentHashMap<LongRunningTaskId, LongRunningTask>();

	public LongRunningTaskId startLongRunningTask(User user, LongRunningTask task) {
		LongRunningTaskId taskId = new LongRunningTaskId();
		tasks.put(taskId, task);
		Thread thread = new Thread(task, task.getName());
		thread.setDaemon(true);
		thread.start();
		return taskId;
	}

	public LongRunningTask getLongRunningTask(User user, LongRunningTaskId taskId) {
		return taskId == null ? null : tasks.get(taskId);
	}

	public void stopTrackingLongRunningTask(LongRunningTaskId taskId) {
		tasks.remove(taskId);
	}
}
