// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.confluence.search;

import com.atlassian.confluence.core.ContentEntityObject;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Unindexed content drops out of search. */
public class ConfluenceIndexer {
	private final Set<Long> unindexed = ConcurrentHashMap.newKeySet();

	public void unIndexIncludingDependents(ContentEntityObject entity) {
		unindexed.add(entity.getId());
	}

	public boolean isIndexed(ContentEntityObject entity) {
		return !unindexed.contains(entity.getId());
	}
}
