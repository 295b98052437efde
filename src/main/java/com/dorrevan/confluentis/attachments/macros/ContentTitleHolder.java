/*
 * Callback interface that lets one piece of code store a content title into any record that
 * implements it.
 */
package com.dorrevan.confluentis.attachments.macros;

public interface ContentTitleHolder {
	void setContentTitle(String contentTitle);
}
