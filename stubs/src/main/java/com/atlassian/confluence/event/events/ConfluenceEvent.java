// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.confluence.event.events;

import java.util.EventObject;

public abstract class ConfluenceEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	protected ConfluenceEvent(Object source) {
		super(source);
	}
}
