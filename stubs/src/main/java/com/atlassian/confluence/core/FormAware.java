// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.confluence.core;

public interface FormAware {
	boolean isEditMode();
}
