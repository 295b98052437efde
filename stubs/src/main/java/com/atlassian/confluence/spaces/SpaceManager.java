// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.core.ContentEntityManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SpaceManager {
	private final Map<String, Space> spaces = new ConcurrentHashMap<String, Space>();
	private final ContentEntityManager contentEntityManager;

	public SpaceManager(ContentEntityManager contentEntityManager) {
		this.contentEntityManager = contentEntityManager;
	}

	public Space createSpace(String key, String name) {
		Space space = new Space(key, name);
		spaces.put(key, space);
		return space;
	}

	/** Removes the space and all its content. */
	public void removeSpace(Space space) {
		spaces.remove(space.getKey());
		contentEntityManager.removeSpaceContent(space);
	}

	public Space getSpace(String spaceKey) {
		return spaceKey == null ? null : spaces.get(spaceKey);
	}

	public Space getSpace(long id) {
		return spaces.values().stream().filter(space -> space.getId() == id).findFirst().orElse(null);
	}

	public List<Space> getAllSpaces() {
		return new ArrayList<Space>(spaces.values());
	}
}
