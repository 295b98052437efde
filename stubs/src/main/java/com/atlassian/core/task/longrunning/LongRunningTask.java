// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.core.task.longrunning;

public interface LongRunningTask extends Runnable {
	String getName();

	int getPercentageComplete();

	boolean isComplete();

	boolean isSuccessful();

	String getPrettyElapsedTime();

	String getPrettyTimeRemaining();
}
