/*
 * Pairs a map from space id to attachment id sets with a result time. The map is stored and
 * returned as given, so any change made through it is shared with every holder.
 */
package com.dorrevan.confluentis.attachments;

import java.util.Map;
import java.util.Set;

public class FindUnusedAttachmentsTaskResult {
	private final Map<Long, Set<Long>> unusedAttachments;
	private final long resultTime;
	
	public FindUnusedAttachmentsTaskResult(Map<Long, Set<Long>> unusedAttachments, long resultTime) {
		this.unusedAttachments = unusedAttachments;
		this.resultTime = resultTime;
	}

	public Map<Long, Set<Long>> getUnusedAttachments() {
		return this.unusedAttachments;
	}

	public long getResultTime() {
		return this.resultTime;
	}
	
	
}
