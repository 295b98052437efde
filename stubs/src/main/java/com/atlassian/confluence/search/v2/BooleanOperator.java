// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.confluence.search.v2;

public enum BooleanOperator {
	OR
}
