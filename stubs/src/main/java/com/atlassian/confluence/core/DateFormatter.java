// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.confluence.core;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatter {
	public String formatDateTime(Date date) {
		return new SimpleDateFormat("MMM dd, yyyy HH:mm", Locale.ENGLISH).format(date);
	}
}
