/*
 * Forwards content, space, attachment and label events to the UnusedAttachmentsManager, so its
 * record of unused attachments follows changes made in the wiki. The listener registers itself
 * with the event publisher in its constructor and unregisters in destroy, so it receives events
 * for the lifetime of the Spring bean. Most handlers pass the event's object straight through:
 * created, updated and restored pages, blog posts and comments go to processContent, and trashed
 * pages and blog posts go to removePage. Moves and attachment updates are filtered first, so the
 * manager is called only when a space id or file name actually changed.
 */
package com.dorrevan.confluentis.attachments;

import com.atlassian.confluence.event.events.content.attachment.AttachmentEvent;
import com.atlassian.confluence.event.events.content.attachment.AttachmentRemoveEvent;
import com.atlassian.confluence.event.events.content.attachment.AttachmentUpdateEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostCreateEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostMovedEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostRestoreEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostTrashedEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostUpdateEvent;
import com.atlassian.confluence.event.events.content.comment.CommentCreateEvent;
import com.atlassian.confluence.event.events.content.comment.CommentUpdateEvent;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageMoveEvent;
import com.atlassian.confluence.event.events.content.page.PageRestoreEvent;
import com.atlassian.confluence.event.events.content.page.PageTrashedEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.event.events.label.LabelAddEvent;
import com.atlassian.confluence.event.events.space.SpaceRemoveEvent;
import com.atlassian.confluence.event.events.space.SpaceUpdateEvent;
import com.atlassian.confluence.labels.Labelable;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.thumbnail.ThumbnailManager;
import com.atlassian.confluence.spaces.SpaceDescription;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.List;

import org.springframework.beans.factory.DisposableBean;

public class UnusedAttachmentsEventListener implements DisposableBean {

	/**
	 * Held as a string rather than imported, so this class compiles and loads even when that event
	 * class is absent; attachmentEvent probes for it and compares runtime class names against it.
	 */
	private static final String ATTACHMENT_TRASHED_EVENT_CLASS_NAME =
			"com.atlassian.confluence.event.events.content.attachment.AttachmentTrashedEvent";
	
	private final EventPublisher eventPublisher;
	private final UnusedAttachmentsManager unusedAttachmentsManager;
	
	public UnusedAttachmentsEventListener(EventPublisher eventPublisher, 
			SpaceManager spaceManager,
			PageManager pageManager, 
			AttachmentManager attachmentManager, 
			ThumbnailManager thumbnailManager,
			XhtmlContent xhtmlContent, 
			PluginSettingsFactory pluginSettingsFactory, 
			UnusedAttachmentsManager unusedAttachmentsManager) {
		this.eventPublisher = eventPublisher;
		// Registration makes every @EventListener method below live; destroy undoes it.
		this.eventPublisher.register(this);
		this.unusedAttachmentsManager = unusedAttachmentsManager;
	}
	
	@EventListener
	public void spaceRemoveEvent(SpaceRemoveEvent event) {		
		this.unusedAttachmentsManager.removeSpace(event.getSpace());
	}
	
	@EventListener
	public void spaceUpdateEvent(SpaceUpdateEvent event) {
		this.unusedAttachmentsManager.updateSpace(event.getSpace());
	}
	
	@EventListener
	public void pageCreateEvent(PageCreateEvent event) {
		this.unusedAttachmentsManager.processContent(event.getPage());
	}			
	
	@EventListener
	public void pageUpdateEvent(PageUpdateEvent event) {	
		this.unusedAttachmentsManager.processContent(event.getPage());
	}
	
	@EventListener
	public void pageRestoreEvent(PageRestoreEvent event) {	
		this.unusedAttachmentsManager.processContent(event.getPage());
	}	
	
	/**
	 * Same-space moves, where the old and new space ids are equal, are not forwarded. Long.equals
	 * compares values, so boxed ids from separate lookups still match. Example: a page moving from
	 * space 10 to space 20 calls movePage(page, 10); a move that stays in space 10 calls nothing.
	 */
	@EventListener
	public void pageMoveEvent(PageMoveEvent event) {
		Long oldSpaceId = event.getOldSpace().getId();
		Long newSpaceId = event.getPage().getSpace().getId();
		if (!newSpaceId.equals(oldSpaceId)) {
			this.unusedAttachmentsManager.movePage(event.getPage(), oldSpaceId);
		}
	}
	
	@EventListener
	public void pageTrashedEvent(PageTrashedEvent event) {
		this.unusedAttachmentsManager.removePage(event.getPage());
	}
	
	@EventListener
	public void blogPostCreateEvent(BlogPostCreateEvent event) {		
		this.unusedAttachmentsManager.processContent(event.getBlogPost());
	}
	
	@EventListener
	public void blogPostUpdateEvent(BlogPostUpdateEvent event) {		
		this.unusedAttachmentsManager.processContent(event.getBlogPost());
	}	
	
	@EventListener
	public void blogPostRestoreEvent(BlogPostRestoreEvent event) {		
		this.unusedAttachmentsManager.processContent(event.getBlogPost());
	}
	
	/**
	 * The same rule as pageMoveEvent, taking both space ids from the event itself; the blog post
	 * goes to movePage because it is also an AbstractPage.
	 */
	@EventListener
	public void blogPostMoveEvent(BlogPostMovedEvent event) {
		Long oldSpaceId = event.getOriginalSpace().getId();
		Long newSpaceId = event.getCurrentSpace().getId();
		if (!newSpaceId.equals(oldSpaceId)) {
			this.unusedAttachmentsManager.movePage(event.getBlogPost(), oldSpaceId);	
		}
	}
	
	@EventListener
	public void blogPostTrashedEvent(BlogPostTrashedEvent event) {
		this.unusedAttachmentsManager.removePage(event.getBlogPost());
	}
	
	@EventListener
	public void commentCreateEvent(CommentCreateEvent event) {
		this.unusedAttachmentsManager.processContent(event.getComment());
	}
	
	@EventListener
	public void commentUpdateEvent(CommentUpdateEvent event) {
		this.unusedAttachmentsManager.processContent(event.getComment());
	}	
	
	/**
	 * Two independent checks, and both may fire for one event: a space change calls
	 * moveAttachment, then a file-name change calls renameAttachment with the new name. Each
	 * passes the first entry of the event's attachment list rather than newAttachment, and skips
	 * the call when that list is null or empty. Example: a.png in space 10 becoming b.png in space
	 * 20 gives moveAttachment(att, 10, 20) and then renameAttachment(att, "b.png").
	 */
	@EventListener
	public void attachmentUpdateEvent(AttachmentUpdateEvent event) {		
		Attachment oldAttachment = event.getOld();
		Attachment newAttachment = event.getNew();
		Long oldSpaceId = oldAttachment.getSpace().getId();
		Long newSpaceId = newAttachment.getSpace().getId();
		if (!newSpaceId.equals(oldSpaceId)) {
			List<Attachment> attachments = event.getAttachments();
			if (attachments != null && attachments.size() > 0) {
				this.unusedAttachmentsManager.moveAttachment(attachments.get(0), oldSpaceId, newSpaceId);
			}
		}
		
		if (!oldAttachment.getFileName().equals(newAttachment.getFileName())) {			
			List<Attachment> attachments = event.getAttachments();
			if (attachments != null && attachments.size() > 0) {
				this.unusedAttachmentsManager.renameAttachment(attachments.get(0), newAttachment.getFileName());
			}
		}
	}
	
	/**
	 * Declared on the base AttachmentEvent type, and the handler picks the event by its exact
	 * runtime class name, so subclasses of either named event do not match.
	 */
	@EventListener
	public void attachmentEvent(AttachmentEvent event) {
		// trashed attachment events exist only in some Confluence versions; fall back to remove events otherwise
		boolean supportsTrashedAttachments = true;
		try {
			// With initialize set to false, this only checks that the class can be loaded through
			// this listener's class loader, without running its static initializers; the probe
			// runs again on every attachment event.
			Class.forName(ATTACHMENT_TRASHED_EVENT_CLASS_NAME, false, getClass().getClassLoader());
		} 
		catch (ClassNotFoundException e) {
			supportsTrashedAttachments = false;
		}
		
		// When the trashed event class exists, remove events are ignored and only trash events
		// reach the manager; without it, remove events take their place.
		if ((supportsTrashedAttachments && 
				event.getClass().getName().equals(ATTACHMENT_TRASHED_EVENT_CLASS_NAME)) ||
				(!supportsTrashedAttachments && 
				event.getClass().getName().equals(AttachmentRemoveEvent.class.getName()))) {
			// Only the first attachment in the event is removed, and nothing happens on a null or
			// empty list.
			List<Attachment> attachments = event.getAttachments();
			if (attachments != null && attachments.size() > 0) {
				this.unusedAttachmentsManager.removeAttachment(attachments.get(0));
			}
		}		
	}	
	
	@EventListener
	public void labelAddEvent(LabelAddEvent event) {
		// Dispatches on the labelled object's type, checking space descriptions first. A space
		// description is mapped to its space, pages and blog posts share AbstractPage, and
		// attachments are passed as they are. Any other labelable is ignored, and only the label's
		// name is forwarded.
		Labelable labelable = event.getLabelled();		
		if (labelable instanceof SpaceDescription) {
			this.unusedAttachmentsManager.addSpaceLabel(
					((SpaceDescription)labelable).getSpace(), event.getLabel().getName());
		}
		else if (labelable instanceof AbstractPage) {
			this.unusedAttachmentsManager.addPageLabel(
					(AbstractPage)labelable, event.getLabel().getName());
		}
		else if (labelable instanceof Attachment) {
			this.unusedAttachmentsManager.addAttachmentLabel(
					(Attachment)labelable, event.getLabel().getName());
		}
	}	
	
	/**
	 * Spring calls this when the bean is disposed; unregistering stops the publisher from
	 * delivering further events to this instance.
	 */
	public void destroy() throws Exception {
		this.eventPublisher.unregister(this);
	}
}
