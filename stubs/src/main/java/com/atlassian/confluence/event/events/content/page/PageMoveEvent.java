// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;

public class PageMoveEvent extends PageEvent {
	private static final long serialVersionUID = 1L;
	private final Space oldSpace;

	public PageMoveEvent(Object source, Page page, Space oldSpace) {
		super(source, page);
		this.oldSpace = oldSpace;
	}

	public Space getOldSpace() {
		return oldSpace;
	}
}
