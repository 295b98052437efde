// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.confluence.event.events.content.comment;

import com.atlassian.confluence.pages.Comment;

public class CommentUpdateEvent extends CommentEvent {
	private static final long serialVersionUID = 1L;

	public CommentUpdateEvent(Object source, Comment value) {
		super(source, value);
	}
}
