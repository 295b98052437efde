// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.confluence.search.v2;

import java.util.List;

public interface SearchResults {
	int getUnfilteredResultsCount();

	List<SearchResult> getAll();
}
