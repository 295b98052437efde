// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.sal.api.pluginsettings;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PluginSettings {
	private final Map<String, Object> values = Collections.synchronizedMap(new HashMap<String, Object>());

	public Object get(String key) {
		return values.get(key);
	}

	public Object put(String key, Object value) {
		return value == null ? values.remove(key) : values.put(key, value);
	}

	public Object remove(String key) {
		return values.remove(key);
	}
}
