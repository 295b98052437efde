// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.confluence.util.longrunning;

import com.atlassian.core.task.longrunning.LongRunningTask;
import com.atlassian.core.util.ProgressMeter;

/** Complete once runInternal has returned or thrown. */
public abstract class ConfluenceAbstractLongRunningTask implements LongRunningTask {
	protected final ProgressMeter progress = new ProgressMeter();
	private volatile long startTime;
	private volatile long endTime;

	protected abstract void runInternal();

	@Override
	public void run() {
		startTime = System.currentTimeMillis();
		try {
			runInternal();
		} finally {
			endTime = System.currentTimeMillis();
		}
	}

	@Override
	public int getPercentageComplete() {
		return progress.getPercentageComplete();
	}

	@Override
	public boolean isComplete() {
		return endTime != 0;
	}

	@Override
	public boolean isSuccessful() {
		return progress.isCompletedSuccessfully();
	}

	@Override
	public String getPrettyElapsedTime() {
		return pretty(startTime == 0 ? 0 : (endTime == 0 ? System.currentTimeMillis() : endTime) - startTime);
	}

	@Override
	public String getPrettyTimeRemaining() {
		int percentage = getPercentageComplete();
		long elapsed = startTime == 0 ? 0 : System.currentTimeMillis() - startTime;
		return isComplete() || percentage <= 0 ? pretty(0) : pretty(elapsed * (100 - percentage) / percentage);
	}

	private static String pretty(long millis) {
		long seconds = millis / 1000;
		return seconds < 60 ? seconds + " second(s)" : seconds / 60 + " minute(s), " + seconds % 60 + " second(s)";
	}
}
