// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.search.v2.SearchQuery;

import java.util.Arrays;
import java.util.List;

public class BooleanQuery implements SearchQuery {
	private final List<SearchQuery> queries;
	private final boolean and;

	private BooleanQuery(boolean and, SearchQuery... queries) {
		this.and = and;
		this.queries = Arrays.asList(queries);
	}

	public static SearchQuery andQuery(SearchQuery... queries) {
		return new BooleanQuery(true, queries);
	}

	public static SearchQuery orQuery(SearchQuery... queries) {
		return new BooleanQuery(false, queries);
	}

	/**
	 * Tests each entity in memory, whereas Confluence runs its v2 queries against the search index
	 * and they have no matches method.
	 */
	@Override
	public boolean matches(ContentEntityObject entity) {
		return and ? queries.stream().allMatch(query -> query.matches(entity))
				: queries.stream().anyMatch(query -> query.matches(entity));
	}
}
