/*
 * Immutable record of one attachment: its id, the space key and name, the page id and title it
 * belongs to, file name, comment, size and creation date. The constructor sets every field once
 * and the getters only read them back.
 */
package com.dorrevan.confluentis.attachments.data;

public class AttachmentData {
	private final Long id;
	private final String spaceKey;
	private final String spaceName;
	private final Long pageId;
	private final String pageTitle;
	private final String fileName;
	private final String comment;
	/**
	 * Size and date are kept as strings, so nothing in this class sorts or compares them by value.
	 */
	private final String fileSize;
	private final String creationDate;
	
	/**
	 * No argument is checked, so any field, including the boxed ids, may be null.
	 */
	public AttachmentData(Long id, String spaceKey, String spaceName, Long pageId, String pageTitle,
						  String fileName, String comment, String fileSize, String creationDate) {
		this.id = id;
		this.spaceKey = spaceKey;
		this.spaceName = spaceName;
		this.pageId = pageId;
		this.pageTitle = pageTitle;
		this.fileName = fileName;
		this.comment = comment;
		this.fileSize = fileSize;
		this.creationDate = creationDate;
	}

	public Long getId() {
		return id;
	}

	public String getSpaceKey() {
		return spaceKey;
	}

	public String getSpaceName() {
		return spaceName;
	}

	public Long getPageId() {
		return pageId;
	}

	public String getPageTitle() {
		return pageTitle;
	}

	public String getFileName() {
		return fileName;
	}

	public String getComment() {
		return comment;
	}

	public String getFileSize() {
		return fileSize;
	}

	public String getCreationDate() {
		return creationDate;
	}
}
