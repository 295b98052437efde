/*
 * Public-field record for a referenced attachment. Through SpaceKeyHolder and ContentTitleHolder,
 * generic code can set the space key and content title, while fileName and postingDay are assigned
 * directly.
 */
package com.dorrevan.confluentis.attachments.macros;

public class AttachmentReference implements SpaceKeyHolder, ContentTitleHolder {
	public String spaceKey;
	public String contentTitle;
	public String fileName;
	public String postingDay;

	@Override
	public void setSpaceKey(String spaceKey) {
		this.spaceKey = spaceKey;
	}

	@Override
	public void setContentTitle(String contentTitle) {
		this.contentTitle = contentTitle;
	}
}
