/*
 * Public-field record of name and page id. PageIdHolder lets PageIdParameterSetter fill the page
 * id.
 */
package com.dorrevan.confluentis.attachments.macros;

public class GliffyMacro implements PageIdHolder {
	public String name;
	public String pageId;
	
	@Override
	public void setPageId(String pageId) {
		this.pageId = pageId;
	}
}
