// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.Labelable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SpaceDescription implements Labelable {
	private final Space space;
	private final List<Label> labels = new CopyOnWriteArrayList<Label>();

	public SpaceDescription(Space space) {
		this.space = space;
	}

	public Space getSpace() {
		return space;
	}

	@Override
	public List<Label> getLabels() {
		return labels;
	}
}
