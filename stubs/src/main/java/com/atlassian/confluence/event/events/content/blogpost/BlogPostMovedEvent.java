// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.confluence.event.events.content.blogpost;

import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.spaces.Space;

public class BlogPostMovedEvent extends BlogPostEvent {
	private static final long serialVersionUID = 1L;
	private final Space originalSpace;

	public BlogPostMovedEvent(Object source, BlogPost blogPost, Space originalSpace) {
		super(source, blogPost);
		this.originalSpace = originalSpace;
	}

	public Space getOriginalSpace() {
		return originalSpace;
	}

	public Space getCurrentSpace() {
		return getBlogPost().getSpace();
	}
}
