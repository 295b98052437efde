// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.confluence.user;

import com.atlassian.user.User;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** A user with a password, an admin flag and space grants such as "VIEW" or "REMOVEATTACHMENT". */
public class ConfluenceUser implements User {
	private final String name;
	private final String password;
	private final boolean admin;
	private final Set<String> grants = ConcurrentHashMap.newKeySet();

	public ConfluenceUser(String name, String password, boolean admin) {
		this.name = name;
		this.password = password;
		this.admin = admin;
	}

	@Override
	public String getName() {
		return name;
	}

	public boolean checkPassword(String candidate) {
		return password.equals(candidate);
	}

	public boolean isAdmin() {
		return admin;
	}

	public void grant(String spaceKey, String permission) {
		grants.add(spaceKey + ":" + permission);
	}

	public boolean hasGrant(String spaceKey, String permission) {
		return admin || grants.contains(spaceKey + ":" + permission);
	}
}
