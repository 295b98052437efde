// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.spaces.Space;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** Shares the one content store: the same object serves as the contentEntityManager. */
public class PageManager extends ContentEntityManager {

	public Page createPage(Space space, String title, String body) {
		return add(new Page(space, title, body));
	}

	public BlogPost createBlogPost(Space space, String title, String body, Date postingDate) {
		BlogPost blogPost = new BlogPost(space, title, body);
		blogPost.setCreationDate(postingDate);
		return add(blogPost);
	}

	public Comment createComment(AbstractPage container, String body) {
		return add(new Comment(container, body));
	}

	public AbstractPage getAbstractPage(long id) {
		ContentEntityObject entity = getById(id);
		return entity instanceof AbstractPage ? (AbstractPage) entity : null;
	}

	public Page getPage(String spaceKey, String title) {
		return (Page) find(Page.class, spaceKey, title, null);
	}

	/** The blog post with this title posted on the given day. */
	public BlogPost getBlogPost(String spaceKey, String title, Calendar day) {
		return (BlogPost) find(BlogPost.class, spaceKey, title, day == null ? null : day.getTime());
	}

	private AbstractPage find(Class<?> type, String spaceKey, String title, Date day) {
		SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");
		for (ContentEntityObject entity : getAll()) {
			if (type.isInstance(entity) && !entity.isDeleted() && entity.getTitle().equals(title)
					&& ((AbstractPage) entity).getSpaceKey().equals(spaceKey)
					&& (day == null || dayFormat.format(day).equals(dayFormat.format(entity.getCreationDate())))) {
				return (AbstractPage) entity;
			}
		}
		return null;
	}
}
