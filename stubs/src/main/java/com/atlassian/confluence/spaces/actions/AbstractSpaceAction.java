// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.confluence.spaces.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.spaces.Space;

/** The host resolves the space from the request's key parameter. */
public abstract class AbstractSpaceAction extends ConfluenceActionSupport implements SpaceAware {
	private static final long serialVersionUID = 1L;

	private Space space;

	@Override
	public Space getSpace() {
		return space;
	}

	@Override
	public void setSpace(Space space) {
		this.space = space;
	}

	@Override
	public boolean isSpaceRequired() {
		return false;
	}

	@Override
	public boolean isViewPermissionRequired() {
		return false;
	}
}
