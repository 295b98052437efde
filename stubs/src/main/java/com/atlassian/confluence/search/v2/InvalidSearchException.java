// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.confluence.search.v2;

public class InvalidSearchException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidSearchException(String message) {
		super(message);
	}
}
