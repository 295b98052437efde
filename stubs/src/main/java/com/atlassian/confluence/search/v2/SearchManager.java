// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.confluence.search.v2;

import bucket.core.persistence.hibernate.HibernateHandle;

import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.search.v2.lucene.LuceneSearchResults;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Evaluates a search over the current content; trashed and unindexed content is not found. */
public class SearchManager {
	private final ContentEntityManager contentEntityManager;
	private final ConfluenceIndexer indexer;

	public SearchManager(ContentEntityManager contentEntityManager, ConfluenceIndexer indexer) {
		this.contentEntityManager = contentEntityManager;
		this.indexer = indexer;
	}

	public SearchResults search(ContentSearch search) throws InvalidSearchException {
		if (search.getQuery() == null) {
			throw new InvalidSearchException("No query");
		}
		// Every stored entity is checked in memory, unlike Confluence, which queries its search
		// index, and the ContentSearch filter is never applied.
		Stream<ContentEntityObject> matches = contentEntityManager.getAll().stream()
				.filter(entity -> !entity.isDeleted() && indexer.isIndexed(entity) && search.getQuery().matches(entity));
		if (search.getSort() != null) {
			matches = matches.sorted(search.getSort().getComparator());
		}
		List<ContentEntityObject> all = matches.collect(Collectors.toList());
		List<SearchResult> page = all.stream().skip(search.getStartOffset()).limit(search.getLimit())
				.map(entity -> new SearchResult(new HibernateHandle(entity.getId())))
				.collect(Collectors.toList());
		return new LuceneSearchResults(page, all.size());
	}
}
