// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.confluence.security;

import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.user.User;

/** Admins may do everything; others may VIEW the spaces, and their content, granted to them. */
public class PermissionManager {
	public static final Object TARGET_APPLICATION = "TARGET_APPLICATION";
	public static final Object TARGET_SYSTEM = "TARGET_SYSTEM";

	public boolean hasPermission(User user, Permission permission, Object target) {
		if (!(user instanceof ConfluenceUser)) {
			return false;
		}
		ConfluenceUser confluenceUser = (ConfluenceUser) user;
		if (confluenceUser.isAdmin()) {
			return true;
		}
		Space space = target instanceof Space ? (Space) target
				: target instanceof ContentEntityObject ? ContentEntityManager.spaceOf((ContentEntityObject) target) : null;
		return permission == Permission.VIEW && space != null && confluenceUser.hasGrant(space.getKey(), "VIEW");
	}
}
