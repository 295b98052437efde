// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.confluence.setup.bandana;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.confluence.spaces.Space;

import java.util.Objects;

/** The global context, or a space's, told apart by space key. */
public class ConfluenceBandanaContext implements BandanaContext {
	public static final ConfluenceBandanaContext GLOBAL_CONTEXT = new ConfluenceBandanaContext((String) null);

	private final String spaceKey;

	public ConfluenceBandanaContext(Space space) {
		this(space.getKey());
	}

	private ConfluenceBandanaContext(String spaceKey) {
		this.spaceKey = spaceKey;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ConfluenceBandanaContext && Objects.equals(((ConfluenceBandanaContext) o).spaceKey, spaceKey);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(spaceKey);
	}
}
