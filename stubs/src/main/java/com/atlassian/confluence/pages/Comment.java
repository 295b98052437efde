// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.spaces.Space;

/** A comment renders in the context of the page or blog post it is on. */
public class Comment extends ContentEntityObject {
	private final AbstractPage container;

	public Comment(AbstractPage container, String body) {
		super(null, body);
		this.container = container;
	}

	@Override
	public ContentTypeEnum getTypeEnum() {
		return ContentTypeEnum.COMMENT;
	}

	public AbstractPage getContainer() {
		return container;
	}

	public Space getSpace() {
		return container.getSpace();
	}

	@Override
	public boolean isDeleted() {
		return super.isDeleted() || container.isDeleted();
	}

	@Override
	public PageContext toPageContext() {
		return container.toPageContext();
	}
}
