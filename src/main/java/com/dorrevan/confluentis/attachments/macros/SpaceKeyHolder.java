/*
 * Callback interface that lets one piece of code store a space key into any record that implements
 * it.
 */
package com.dorrevan.confluentis.attachments.macros;

public interface SpaceKeyHolder {
	void setSpaceKey(String spaceKey);
}
