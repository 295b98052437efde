// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.pages.Page;

public class PageUpdateEvent extends PageEvent {
	private static final long serialVersionUID = 1L;

	public PageUpdateEvent(Object source, Page value) {
		super(source, value);
	}
}
