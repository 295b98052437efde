// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.sal.api.user;

import com.atlassian.confluence.user.ConfluenceUser;

import javax.servlet.http.HttpServletRequest;

public class UserManager {
	private final com.atlassian.user.UserManager userManager;

	public UserManager(com.atlassian.user.UserManager userManager) {
		this.userManager = userManager;
	}

	public String getRemoteUsername(HttpServletRequest request) {
		return request.getRemoteUser();
	}

	public boolean isAdmin(String username) {
		ConfluenceUser user = userManager.getUser(username);
		return user != null && user.isAdmin();
	}
}
