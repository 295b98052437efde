// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.confluence.labels;

import java.util.Objects;

public class Label {
	private final String name;
	private final Namespace namespace;

	public Label(String name, Namespace namespace) {
		this.name = name;
		this.namespace = namespace;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Label && ((Label) o).name.equals(name) && ((Label) o).namespace == namespace;
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, namespace);
	}
}
