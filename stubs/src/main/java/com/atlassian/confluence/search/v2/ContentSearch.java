// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.confluence.search.v2;

public class ContentSearch {
	private final SearchQuery query;
	private final SearchSort sort;
	private final int startOffset;
	private final int limit;

	public ContentSearch(SearchQuery query, SearchSort sort, SearchFilter filter, int startOffset, int limit) {
		this.query = query;
		this.sort = sort;
		this.startOffset = startOffset;
		this.limit = limit;
	}

	public SearchQuery getQuery() {
		return query;
	}

	public SearchSort getSort() {
		return sort;
	}

	public int getStartOffset() {
		return startOffset;
	}

	public int getLimit() {
		return limit;
	}
}
