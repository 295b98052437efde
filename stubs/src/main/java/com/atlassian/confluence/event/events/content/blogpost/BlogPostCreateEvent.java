// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.confluence.event.events.content.blogpost;

import com.atlassian.confluence.pages.BlogPost;

public class BlogPostCreateEvent extends BlogPostEvent {
	private static final long serialVersionUID = 1L;

	public BlogPostCreateEvent(Object source, BlogPost value) {
		super(source, value);
	}
}
