/*
 * Record with one public space key, which SpaceKeyHolder lets shared code set.
 */
package com.dorrevan.confluentis.attachments.macros;

public class SpaceAttachmentsMacro implements SpaceKeyHolder {
	public String spaceKey;

	@Override
	public void setSpaceKey(String spaceKey) {
		this.spaceKey = spaceKey;
	}
}
