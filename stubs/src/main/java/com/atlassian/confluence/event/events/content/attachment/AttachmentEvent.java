// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.confluence.event.events.content.attachment;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.pages.Attachment;

import java.util.Collections;
import java.util.List;

public abstract class AttachmentEvent extends ConfluenceEvent {
	private static final long serialVersionUID = 1L;
	private final Attachment attachment;

	protected AttachmentEvent(Object source, Attachment attachment) {
		super(source);
		this.attachment = attachment;
	}

	public List<Attachment> getAttachments() {
		return Collections.singletonList(attachment);
	}
}
