// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.core.ContentEntityObject;

public class Space {
	private final long id = ContentEntityObject.nextId();
	private final String key;
	private final String name;
	private final SpaceDescription description = new SpaceDescription(this);
	private volatile SpaceStatus spaceStatus = SpaceStatus.CURRENT;

	/**
	 * Key and name are fixed once constructed here, while Confluence's Space also has setters for
	 * both.
	 */
	public Space(String key, String name) {
		this.key = key;
		this.name = name;
	}

	public long getId() {
		return id;
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	public SpaceDescription getDescription() {
		return description;
	}

	public SpaceStatus getSpaceStatus() {
		return spaceStatus;
	}

	public void setSpaceStatus(SpaceStatus spaceStatus) {
		this.spaceStatus = spaceStatus;
	}

	public boolean isArchived() {
		return spaceStatus == SpaceStatus.ARCHIVED;
	}
}
