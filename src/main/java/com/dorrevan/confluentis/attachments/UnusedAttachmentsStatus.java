/*
 * Holds a find or delete task's progress as JAXB-annotated public fields for serialization; the
 * search action reads only inProgress.
 */
package com.dorrevan.confluentis.attachments;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class UnusedAttachmentsStatus {
	@XmlElement
	public boolean isDeleteTask;
	@XmlElement
	public boolean inProgress;
	@XmlElement
	public boolean cancelled;
	@XmlElement
	public boolean success;
	@XmlElement
	public String message;
	@XmlElement
	public Integer percentage;
	@XmlElement
	public String elapsedTime;
}
