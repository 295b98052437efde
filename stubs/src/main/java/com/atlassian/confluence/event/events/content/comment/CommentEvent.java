// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.confluence.event.events.content.comment;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.pages.Comment;

public abstract class CommentEvent extends ConfluenceEvent {
	private static final long serialVersionUID = 1L;
	private final Comment value;

	protected CommentEvent(Object source, Comment value) {
		super(source);
		this.value = value;
	}

	public Comment getComment() {
		return value;
	}
}
