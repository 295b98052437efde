// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

/** Always answers that there is no licence. */
public class PluginLicenseManager {
	public Option<PluginLicense> getLicense() {
		return Option.none();
	}
}
