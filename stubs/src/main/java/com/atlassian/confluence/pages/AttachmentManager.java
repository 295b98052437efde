// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.attachment.AttachmentTrashedEvent;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.event.EventManager;

import java.util.Collections;
import java.util.List;

public class AttachmentManager {
	private final ContentEntityManager contentEntityManager;
	private final EventManager eventManager;

	public AttachmentManager(ContentEntityManager contentEntityManager, EventManager eventManager) {
		this.contentEntityManager = contentEntityManager;
		this.eventManager = eventManager;
	}

	public Attachment createAttachment(ContentEntityObject container, String fileName, long fileSize, String comment) {
		Attachment attachment = contentEntityManager.add(new Attachment(container, fileName, fileSize, comment));
		container.getAttachments().add(attachment);
		return attachment;
	}

	public Attachment getAttachment(long id) {
		ContentEntityObject entity = contentEntityManager.getById(id);
		return entity instanceof Attachment ? (Attachment) entity : null;
	}

	public Attachment getAttachment(ContentEntityObject content, String fileName) {
		return getLatestVersionsOfAttachments(content).stream()
				.filter(attachment -> attachment.getFileName().equals(fileName)).findFirst().orElse(null);
	}

	public List<Attachment> getLatestVersionsOfAttachments(ContentEntityObject content) {
		return content.getLatestVersionsOfAttachments();
	}

	/** Only the latest version is kept. */
	public List<Attachment> getAllVersions(Attachment attachment) {
		// Returns just the given attachment, unlike Confluence, which lists every stored version
		// of it.
		return Collections.singletonList(attachment);
	}

	/** Trashes the attachment and publishes AttachmentTrashedEvent, which notifies watchers. */
	public void trash(Attachment attachment) {
		attachment.trash();
		eventManager.publishEvent(new AttachmentTrashedEvent(this, attachment, AuthenticatedUserThreadLocal.get(), false));
	}
}
