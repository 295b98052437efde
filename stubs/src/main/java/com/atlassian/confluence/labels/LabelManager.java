// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.confluence.labels;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceDescription;
import com.atlassian.confluence.spaces.SpaceManager;

import java.util.List;
import java.util.stream.Collectors;

public class LabelManager {
	private final SpaceManager spaceManager;

	public LabelManager(SpaceManager spaceManager) {
		this.spaceManager = spaceManager;
	}

	/** Adds the label (team namespace on a space, global elsewhere) and returns it. */
	public Label addLabel(Labelable labelable, String name) {
		Label label = new Label(name, labelable instanceof SpaceDescription ? Namespace.TEAM : Namespace.GLOBAL);
		if (!labelable.getLabels().contains(label)) {
			labelable.getLabels().add(label);
		}
		return label;
	}

	/** The label when some space carries it, else null. */
	public Label getLabel(String name, Namespace namespace) {
		Label label = new Label(name, namespace);
		return getSpacesWithLabel(label).isEmpty() ? null : label;
	}

	public List<Space> getSpacesWithLabel(Label label) {
		return spaceManager.getAllSpaces().stream()
				.filter(space -> space.getDescription().getLabels().contains(label))
				.collect(Collectors.toList());
	}
}
