// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.confluence.search.v2.sort;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.search.v2.SearchSort;

import java.util.Comparator;

public class FilesizeSort implements SearchSort {
	public static final FilesizeSort ASCENDING = new FilesizeSort(false);
	public static final FilesizeSort DESCENDING = new FilesizeSort(true);

	private final Comparator<ContentEntityObject> comparator;

	private FilesizeSort(boolean descending) {
		Comparator<ContentEntityObject> ascending = Comparator.comparingLong(entity -> entity instanceof Attachment ? ((Attachment) entity).getFileSize() : 0L);
		this.comparator = descending ? ascending.reversed() : ascending;
	}

	@Override
	public Comparator<ContentEntityObject> getComparator() {
		return comparator;
	}
}
