// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.spaces.Space;

public abstract class AbstractPage extends ContentEntityObject {
	private volatile Space space;

	protected AbstractPage(Space space, String title, String body) {
		super(title, body);
		this.space = space;
	}

	public Space getSpace() {
		return space;
	}

	public void setSpace(Space space) {
		this.space = space;
	}

	public String getSpaceKey() {
		return space == null ? null : space.getKey();
	}
}
