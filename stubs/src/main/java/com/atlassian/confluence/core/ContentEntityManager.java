// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.confluence.core;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.spaces.Space;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Holds the current version of all content by id. */
public class ContentEntityManager {
	private final Map<Long, ContentEntityObject> content = new ConcurrentHashMap<Long, ContentEntityObject>();

	public <T extends ContentEntityObject> T add(T entity) {
		content.put(entity.getId(), entity);
		return entity;
	}

	public ContentEntityObject getById(long id) {
		// Earlier versions made by updateBody are never added to this map, so their ids give null
		// here, whereas Confluence also finds historical versions by id.
		return content.get(id);
	}

	public ContentEntityObject getPreviousVersion(ContentEntityObject entity) {
		return entity.getPreviousVersion();
	}

	public List<ContentEntityObject> getAll() {
		List<ContentEntityObject> all = new ArrayList<ContentEntityObject>(content.values());
		all.sort((a, b) -> Long.compare(a.getId(), b.getId()));
		return all;
	}

	public void removeSpaceContent(Space space) {
		content.values().removeIf(entity -> space.equals(spaceOf(entity)));
	}

	public static Space spaceOf(ContentEntityObject entity) {
		return entity instanceof AbstractPage ? ((AbstractPage) entity).getSpace()
				: entity instanceof Comment ? ((Comment) entity).getSpace()
				: entity instanceof Attachment ? ((Attachment) entity).getSpace() : null;
	}
}
