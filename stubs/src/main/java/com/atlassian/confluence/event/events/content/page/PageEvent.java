// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.pages.Page;

public abstract class PageEvent extends ConfluenceEvent {
	private static final long serialVersionUID = 1L;
	private final Page value;

	protected PageEvent(Object source, Page value) {
		super(source);
		this.value = value;
	}

	public Page getPage() {
		return value;
	}
}
