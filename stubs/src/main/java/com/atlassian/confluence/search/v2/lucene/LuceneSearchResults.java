// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.confluence.search.v2.lucene;

import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.search.v2.SearchResults;

import java.util.Collections;
import java.util.List;

public class LuceneSearchResults implements SearchResults {
	public static final LuceneSearchResults EMPTY_RESULTS = new LuceneSearchResults(Collections.<SearchResult>emptyList(), 0);

	private final List<SearchResult> results;
	private final int unfilteredResultsCount;

	public LuceneSearchResults(List<SearchResult> results, int unfilteredResultsCount) {
		this.results = results;
		this.unfilteredResultsCount = unfilteredResultsCount;
	}

	@Override
	public int getUnfilteredResultsCount() {
		return unfilteredResultsCount;
	}

	@Override
	public List<SearchResult> getAll() {
		return results;
	}
}
