// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.renderer.PageContext;

public class DefaultConversionContext implements ConversionContext {
	private final PageContext pageContext;

	public DefaultConversionContext(PageContext pageContext) {
		this.pageContext = pageContext;
	}

	@Override
	public PageContext getPageContext() {
		return pageContext;
	}
}
