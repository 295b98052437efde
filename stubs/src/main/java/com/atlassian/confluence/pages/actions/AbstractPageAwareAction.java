// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.confluence.pages.actions;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;

/** The host resolves the page from the request's pageId parameter. */
public abstract class AbstractPageAwareAction extends AbstractSpaceAction {
	private static final long serialVersionUID = 1L;

	private AbstractPage page;

	public AbstractPage getPage() {
		return page;
	}

	public void setPage(AbstractPage page) {
		this.page = page;
		setSpace(page == null ? null : page.getSpace());
	}

	public boolean isPageRequired() {
		return false;
	}
}
