/*
 * Public-field record for patterns, labels, content title and space key. The interfaces let shared
 * setters fill the title and space key, and PatternsParameterSetter and LabelsParameterSetter fill
 * the other two fields.
 */
package com.dorrevan.confluentis.attachments.macros;

public class AttachmentsMacro implements ContentTitleHolder, SpaceKeyHolder {
	public String patterns;
	public String labels;
	public String contentTitle;
	public String spaceKey;

	@Override
	public void setContentTitle(String contentTitle) {
		this.contentTitle = contentTitle;
	}

	@Override
	public void setSpaceKey(String spaceKey) {
		this.spaceKey = spaceKey;
	}
}
