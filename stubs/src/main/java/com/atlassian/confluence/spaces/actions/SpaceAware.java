// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.confluence.spaces.actions;

import com.atlassian.confluence.spaces.Space;

public interface SpaceAware {
	Space getSpace();

	void setSpace(Space space);

	boolean isSpaceRequired();

	boolean isViewPermissionRequired();
}
