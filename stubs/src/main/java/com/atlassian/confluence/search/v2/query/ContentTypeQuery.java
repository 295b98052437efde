// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.search.v2.SearchQuery;

public class ContentTypeQuery implements SearchQuery {
	private final ContentTypeEnum contentType;

	public ContentTypeQuery(ContentTypeEnum contentType) {
		this.contentType = contentType;
	}

	@Override
	public boolean matches(ContentEntityObject entity) {
		return entity.getTypeEnum() == contentType;
	}
}
