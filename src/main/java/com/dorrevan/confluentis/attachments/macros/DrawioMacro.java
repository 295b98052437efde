/*
 * Public-field record of diagram name and page id. PageIdHolder lets PageIdParameterSetter fill
 * the page id.
 */
package com.dorrevan.confluentis.attachments.macros;

public class DrawioMacro implements PageIdHolder {
	public String diagramName;
	public String pageId;

	@Override
	public void setPageId(String pageId) {
		this.pageId = pageId;
	}
}
