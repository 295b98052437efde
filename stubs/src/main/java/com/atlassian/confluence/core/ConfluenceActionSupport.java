// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.confluence.core;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.message.I18nResolver;
import com.opensymphony.xwork.ActionSupport;

import java.io.Serializable;
import java.util.Arrays;

/** Base of the plug-in's actions; its services are set through setters, by name. */
public class ConfluenceActionSupport extends ActionSupport {
	private static final long serialVersionUID = 1L;

	protected PermissionManager permissionManager;
	protected SpacePermissionManager spacePermissionManager;
	private I18nResolver i18nResolver;

	public void setPermissionManager(PermissionManager permissionManager) {
		this.permissionManager = permissionManager;
	}

	public void setSpacePermissionManager(SpacePermissionManager spacePermissionManager) {
		this.spacePermissionManager = spacePermissionManager;
	}

	public void setI18nResolver(I18nResolver i18nResolver) {
		this.i18nResolver = i18nResolver;
	}

	public ConfluenceUser getAuthenticatedUser() {
		return AuthenticatedUserThreadLocal.get();
	}

	public boolean isPermitted() {
		return true;
	}

	/** Adds the i18n text of the key, formatted with the arguments, as an action error. */
	public void addActionError(String key, Object... arguments) {
		addActionError(i18nResolver.getText(key, arguments == null ? null : Arrays.copyOf(arguments, arguments.length, Serializable[].class)));
	}

	@Override
	public String getText(String key) {
		return i18nResolver.getText(key);
	}

	public DateFormatter getDateFormatter() {
		return new DateFormatter();
	}
}
