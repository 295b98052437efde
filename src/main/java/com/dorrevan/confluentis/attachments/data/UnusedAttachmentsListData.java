/*
 * Mutable holder for a set of space ids, a set of attachment ids and a long result time. The
 * setters keep the caller's sets without copying them, and before they run both sets are null and
 * the time is 0.
 */
package com.dorrevan.confluentis.attachments.data;

import java.util.Set;

public class UnusedAttachmentsListData {
	private Set<Long> spaces;
	private Set<Long> attachments;
	private long resultTime;
	
	public Set<Long> getSpaces() {
		return spaces;
	}
	
	public void setSpaces(Set<Long> spaces) {
		this.spaces = spaces;
	}
	
	public Set<Long> getAttachments() {
		return attachments;
	}
	
	public void setAttachments(Set<Long> attachments) {
		this.attachments = attachments;
	}
	
	public long getResultTime() {
		return resultTime;
	}
	
	public void setResultTime(long resultTime) {
		this.resultTime = resultTime;
	}
}
