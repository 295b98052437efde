// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.confluence.search.v2;

import com.atlassian.bonnie.Handle;

public class SearchResult {
	private final Handle handle;

	public SearchResult(Handle handle) {
		this.handle = handle;
	}

	public Handle getHandle() {
		return handle;
	}
}
