// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.confluence.core;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.Labelable;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.search.service.ContentTypeEnum;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

/**
 * Pages, blog posts, comments and attachments. Ids are unique across all content and spaces. An
 * earlier version is a copy with its own id that points at the current version.
 */
public abstract class ContentEntityObject implements Labelable, Cloneable {
	private static final AtomicLong IDS = new AtomicLong(1000);

	private long id = nextId();
	private volatile String title;
	private volatile String body;
	private volatile boolean deleted;
	private Date creationDate = new Date();
	private ContentEntityObject previousVersion;
	private ContentEntityObject latestVersion;
	private List<Label> labels = new CopyOnWriteArrayList<Label>();
	private List<Attachment> attachments = new CopyOnWriteArrayList<Attachment>();

	protected ContentEntityObject(String title, String body) {
		this.title = title;
		this.body = body;
	}

	public static long nextId() {
		return IDS.incrementAndGet();
	}

	public abstract ContentTypeEnum getTypeEnum();

	public long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public ContentEntityObject getEntity() {
		return this;
	}

	public String getBodyAsString() {
		return body;
	}

	/** Keeps the present body as an earlier version and sets the new one. */
	public synchronized void updateBody(String newBody) {
		ContentEntityObject earlier = copy();
		earlier.id = nextId();
		earlier.latestVersion = this;
		previousVersion = earlier;
		body = newBody;
	}

	public ContentEntityObject getPreviousVersion() {
		return previousVersion;
	}

	public ContentEntityObject getLatestVersion() {
		return latestVersion == null ? this : latestVersion;
	}

	public boolean isDeleted() {
		return deleted;
	}

	/** Trashed itself, whatever its container. */
	public boolean isTrashed() {
		return deleted;
	}

	public void trash() {
		deleted = true;
	}

	public void restore() {
		deleted = false;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	@Override
	public List<Label> getLabels() {
		return labels;
	}

	/** The attachments held by this content, trashed ones included. */
	public List<Attachment> getAttachments() {
		return attachments;
	}

	public List<Attachment> getLatestVersionsOfAttachments() {
		return getLatestVersion().attachments.stream().filter(a -> !a.isTrashed()).collect(Collectors.toList());
	}

	/** An earlier version renders in the context of its current version. */
	public PageContext toPageContext() {
		return new PageContext(getLatestVersion());
	}

	/** A shallow copy keeping the id, for the state of an object before a change. */
	@SuppressWarnings("unchecked")
	public <T extends ContentEntityObject> T copy() {
		try {
			T copy = (T) clone();
			((ContentEntityObject) copy).labels = new CopyOnWriteArrayList<Label>(labels);
			((ContentEntityObject) copy).attachments = new CopyOnWriteArrayList<Attachment>(attachments);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
