/*
 * JAXB-bound request carrying a space key, a page id, a watcher-notification choice and a list of
 * Long attachment values. The three scalar properties map to attributes of the root element, and
 * the list maps to repeated child elements.
 */
package com.dorrevan.confluentis.attachments;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class UnusedAttachmentsDeleteRequest implements Serializable {
    
	private static final long serialVersionUID = 1L;
	
	
	private String spaceKey;
	private String pageId;
	/**
	 * Boxed so that an omitted attribute stays null rather than false.
	 */
	private Boolean notifyWatchers;
	/**
	 * Starts empty so that getAttachments returns a list when no element is sent, unless
	 * setAttachments was given null.
	 */
	private List<Long> attachments = new ArrayList<Long>();
	
	@XmlAttribute
	public String getSpaceKey() {
		return spaceKey;
	}
	public void setSpaceKey(String spaceKey) {
		this.spaceKey = spaceKey;
	}
	
	@XmlAttribute
	public String getPageId() {
		return pageId;
	}
	public void setPageId(String pageId) {
		this.pageId = pageId;
	}
	
	@XmlAttribute
	public Boolean getNotifyWatchers() {
		return notifyWatchers;
	}
	public void setNotifyWatchers(Boolean notifyWatchers) {
		this.notifyWatchers = notifyWatchers;
	}
	
	@XmlElement
	public List<Long> getAttachments() {
		return attachments;
	}
	public void setAttachments(List<Long> attachments) {
		this.attachments = attachments;
	}
	
}
