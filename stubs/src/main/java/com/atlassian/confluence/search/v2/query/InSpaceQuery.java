// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.spaces.Space;

import java.util.HashSet;
import java.util.Set;

public class InSpaceQuery implements SearchQuery {
	private final Set<String> spaceKeys;

	public InSpaceQuery(Set<String> spaceKeys) {
		this.spaceKeys = new HashSet<String>(spaceKeys);
	}

	@Override
	public boolean matches(ContentEntityObject entity) {
		Space space = ContentEntityManager.spaceOf(entity);
		return space != null && spaceKeys.contains(space.getKey());
	}
}
