// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.confluence.renderer;

import com.atlassian.confluence.core.ContentEntityObject;

public class PageContext {
	private final ContentEntityObject entity;

	public PageContext(ContentEntityObject entity) {
		this.entity = entity;
	}

	public ContentEntityObject getEntity() {
		return entity;
	}

	public String getPageTitle() {
		return entity.getTitle();
	}
}
