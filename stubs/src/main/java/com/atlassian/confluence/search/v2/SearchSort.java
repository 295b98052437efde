// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.confluence.search.v2;

import com.atlassian.confluence.core.ContentEntityObject;

import java.util.Comparator;

public interface SearchSort {
	Comparator<ContentEntityObject> getComparator();
}
