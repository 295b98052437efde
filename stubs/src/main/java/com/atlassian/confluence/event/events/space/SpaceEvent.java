// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.confluence.event.events.space;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.spaces.Space;

public abstract class SpaceEvent extends ConfluenceEvent {
	private static final long serialVersionUID = 1L;
	private final Space value;

	protected SpaceEvent(Object source, Space value) {
		super(source);
		this.value = value;
	}

	public Space getSpace() {
		return value;
	}
}
