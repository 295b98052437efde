// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.confluence.event.events.content.attachment;

import com.atlassian.confluence.pages.Attachment;

/** old is the attachment's state before the change; new and getAttachments() the current one. */
public class AttachmentUpdateEvent extends AttachmentEvent {
	private static final long serialVersionUID = 1L;
	private final Attachment oldAttachment;

	public AttachmentUpdateEvent(Object source, Attachment attachment, Attachment oldAttachment) {
		super(source, attachment);
		this.oldAttachment = oldAttachment;
	}

	public Attachment getOld() {
		return oldAttachment;
	}

	public Attachment getNew() {
		return getAttachments().get(0);
	}
}
