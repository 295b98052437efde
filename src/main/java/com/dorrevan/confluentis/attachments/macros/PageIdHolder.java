/*
 * Callback interface that lets one setter store a page id into any record that implements it.
 */
package com.dorrevan.confluentis.attachments.macros;

public interface PageIdHolder {
	void setPageId(String pageId);
}
