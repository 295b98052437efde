// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.confluence.labels;

public final class Namespace {
	public static final Namespace GLOBAL = new Namespace("global");
	public static final Namespace TEAM = new Namespace("team");

	private final String prefix;

	private Namespace(String prefix) {
		this.prefix = prefix;
	}

	@Override
	public String toString() {
		return prefix;
	}
}
