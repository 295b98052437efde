// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.bandana;

import java.util.AbstractMap.SimpleEntry;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Values per context and key. */
public class BandanaManager {
	private final Map<Map.Entry<BandanaContext, String>, Object> values = new ConcurrentHashMap<Map.Entry<BandanaContext, String>, Object>();

	public Object getValue(BandanaContext context, String key, boolean lookUpInheritance) {
		return values.get(new SimpleEntry<BandanaContext, String>(context, key));
	}

	public void setValue(BandanaContext context, String key, Object value) {
		values.put(new SimpleEntry<BandanaContext, String>(context, key), value);
	}

	public void removeValue(BandanaContext context, String key) {
		values.remove(new SimpleEntry<BandanaContext, String>(context, key));
	}
}
