// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.confluence.event.events.content.attachment;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.user.User;

public class AttachmentTrashedEvent extends AttachmentEvent {
	private static final long serialVersionUID = 1L;

	public AttachmentTrashedEvent(Object source, Attachment attachment, User user, boolean suppressNotifications) {
		super(source, attachment);
	}
}
