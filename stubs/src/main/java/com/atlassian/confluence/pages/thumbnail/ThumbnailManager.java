// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.confluence.pages.thumbnail;

import com.atlassian.confluence.pages.Attachment;

public class ThumbnailManager {
	/** Images are thumbnailable. */
	public boolean isThumbnailable(Attachment attachment) {
		String contentType = attachment.getContentType();
		return contentType != null && contentType.startsWith("image/");
	}
}
