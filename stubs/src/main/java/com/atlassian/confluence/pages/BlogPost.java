// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.spaces.Space;

/** The posting date is the creation date. */
public class BlogPost extends AbstractPage {
	public BlogPost(Space space, String title, String body) {
		super(space, title, body);
	}

	@Override
	public ContentTypeEnum getTypeEnum() {
		return ContentTypeEnum.BLOG;
	}
}
