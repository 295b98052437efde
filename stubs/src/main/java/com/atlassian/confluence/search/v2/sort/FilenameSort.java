// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.confluence.search.v2.sort;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.search.v2.SearchSort;

import java.util.Comparator;

public class FilenameSort implements SearchSort {
	public static final FilenameSort ASCENDING = new FilenameSort(false);
	public static final FilenameSort DESCENDING = new FilenameSort(true);

	private final Comparator<ContentEntityObject> comparator;

	private FilenameSort(boolean descending) {
		Comparator<ContentEntityObject> ascending = Comparator.comparing(ContentEntityObject::getTitle, String.CASE_INSENSITIVE_ORDER);
		this.comparator = descending ? ascending.reversed() : ascending;
	}

	@Override
	public Comparator<ContentEntityObject> getComparator() {
		return comparator;
	}
}
