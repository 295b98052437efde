// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.confluence.event.events.space;

import com.atlassian.confluence.spaces.Space;

public class SpaceRemoveEvent extends SpaceEvent {
	private static final long serialVersionUID = 1L;

	public SpaceRemoveEvent(Object source, Space value) {
		super(source, value);
	}
}
