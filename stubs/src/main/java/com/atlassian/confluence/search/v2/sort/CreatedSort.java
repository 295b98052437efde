// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.confluence.search.v2.sort;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.search.v2.SearchSort;

import java.util.Comparator;

public class CreatedSort implements SearchSort {
	public static final CreatedSort ASCENDING = new CreatedSort(false);
	public static final CreatedSort DESCENDING = new CreatedSort(true);

	private final Comparator<ContentEntityObject> comparator;

	private CreatedSort(boolean descending) {
		Comparator<ContentEntityObject> ascending = Comparator.comparing(ContentEntityObject::getCreationDate);
		this.comparator = descending ? ascending.reversed() : ascending;
	}

	/**
	 * The comparator exists only in this stub. Confluence applies its sorts inside the search
	 * index and exposes no comparator.
	 */
	@Override
	public Comparator<ContentEntityObject> getComparator() {
		return comparator;
	}
}
