// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.confluence.event.events.content.attachment;

import com.atlassian.confluence.pages.Attachment;

public class AttachmentRemoveEvent extends AttachmentEvent {
	private static final long serialVersionUID = 1L;

	public AttachmentRemoveEvent(Object source, Attachment attachment) {
		super(source, attachment);
	}
}
