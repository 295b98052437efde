// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.spaces.Space;

import java.net.URLConnection;

/** Its space is the space of the page or blog post that holds it. */
public class Attachment extends ContentEntityObject {
	private volatile ContentEntityObject container;
	private final long fileSize;
	private final String versionComment;

	public Attachment(ContentEntityObject container, String fileName, long fileSize, String versionComment) {
		super(fileName, null);
		this.container = container;
		this.fileSize = fileSize;
		this.versionComment = versionComment;
	}

	@Override
	public ContentTypeEnum getTypeEnum() {
		return ContentTypeEnum.ATTACHMENT;
	}

	public String getFileName() {
		return getTitle();
	}

	public void setFileName(String fileName) {
		setTitle(fileName);
	}

	public String getContentType() {
		// The type is guessed from the file name here, while Confluence returns the content type
		// stored with the attachment.
		return URLConnection.guessContentTypeFromName(getFileName());
	}

	public ContentEntityObject getContainer() {
		return container;
	}

	public void setContainer(ContentEntityObject container) {
		this.container.getAttachments().remove(this);
		container.getAttachments().add(this);
		this.container = container;
	}

	public Space getSpace() {
		return container instanceof AbstractPage ? ((AbstractPage) container).getSpace() : null;
	}

	public long getFileSize() {
		return fileSize;
	}

	public String getNiceFileSize() {
		return fileSize < 1024 ? fileSize + " B" : fileSize < 1024 * 1024 ? String.format("%.1f kB", fileSize / 1024.0)
				: String.format("%.1f MB", fileSize / (1024.0 * 1024));
	}

	public String getVersionComment() {
		return versionComment;
	}

	@Override
	public boolean isDeleted() {
		return super.isDeleted() || container.isDeleted();
	}
}
