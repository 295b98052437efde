// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.confluence.event.events.label;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.Labelable;

public class LabelAddEvent extends ConfluenceEvent {
	private static final long serialVersionUID = 1L;
	private final Label label;
	private final Labelable labelled;

	public LabelAddEvent(Object source, Label label, Labelable labelled) {
		super(source);
		this.label = label;
		this.labelled = labelled;
	}

	public Label getLabel() {
		return label;
	}

	public Labelable getLabelled() {
		return labelled;
	}
}
