// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.confluence.event.events.content.blogpost;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.pages.BlogPost;

public abstract class BlogPostEvent extends ConfluenceEvent {
	private static final long serialVersionUID = 1L;
	private final BlogPost value;

	protected BlogPostEvent(Object source, BlogPost value) {
		super(source);
		this.value = value;
	}

	public BlogPost getBlogPost() {
		return value;
	}
}
