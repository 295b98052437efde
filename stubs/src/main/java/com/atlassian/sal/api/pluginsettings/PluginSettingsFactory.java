// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.sal.api.pluginsettings;

public class PluginSettingsFactory {
	private final PluginSettings globalSettings = new PluginSettings();

	public PluginSettings createGlobalSettings() {
		return globalSettings;
	}
}
