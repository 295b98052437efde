// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.core.util;

/** Counts done of a total; the percentage follows them until it is set outright. */
public class ProgressMeter {
	private volatile int currentCount;
	private volatile int total;
	private volatile int percentage = -1;
	private volatile boolean completedSuccessfully;

	public int getCurrentCount() {
		return currentCount;
	}

	public void setCurrentCount(int currentCount) {
		this.currentCount = currentCount;
	}

	public int getTotal() {
		return total;
	}

	public void setTotalObjects(int total) {
		this.total = total;
	}

	public void setPercentage(int percentage) {
		this.percentage = percentage;
	}

	public int getPercentageComplete() {
		return percentage >= 0 ? percentage : total <= 0 ? 0 : Math.min(100, currentCount * 100 / total);
	}

	public boolean isCompletedSuccessfully() {
		return completedSuccessfully;
	}

	public void setCompletedSuccessfully(boolean completedSuccessfully) {
		this.completedSuccessfully = completedSuccessfully;
	}

	/** The stand-in shows no status text. */
	public void setStatus(String status) {
	}
}
