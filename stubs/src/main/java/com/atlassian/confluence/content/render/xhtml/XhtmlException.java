// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.confluence.content.render.xhtml;

public class XhtmlException extends Exception {
	private static final long serialVersionUID = 1L;

	public XhtmlException(Throwable cause) {
		super(cause);
	}
}
