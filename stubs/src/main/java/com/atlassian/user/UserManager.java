// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.user;

import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserManager {
	private final Map<String, ConfluenceUser> users = new ConcurrentHashMap<String, ConfluenceUser>();

	public ConfluenceUser addUser(ConfluenceUser user) {
		users.put(user.getName(), user);
		return user;
	}

	public ConfluenceUser getUser(String name) {
		return name == null ? null : users.get(name);
	}
}
