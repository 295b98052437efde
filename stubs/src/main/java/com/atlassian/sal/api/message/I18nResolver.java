// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.sal.api.message;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/** Message texts from the plug-in's i18n bundle; an unknown key is its own text. */
public class I18nResolver {
	private final ResourceBundle bundle;

	public I18nResolver(ResourceBundle bundle) {
		this.bundle = bundle;
	}

	public String getText(String key, Serializable... arguments) {
		return bundle.containsKey(key) ? MessageFormat.format(bundle.getString(key), (Object[]) arguments) : key;
	}
}
