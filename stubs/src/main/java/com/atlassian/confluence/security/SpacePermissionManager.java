// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.confluence.security;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.user.User;

public class SpacePermissionManager {
	public boolean hasPermission(String permission, Space space, User user) {
		return user instanceof ConfluenceUser && space != null && ((ConfluenceUser) user).hasGrant(space.getKey(), permission);
	}
}
