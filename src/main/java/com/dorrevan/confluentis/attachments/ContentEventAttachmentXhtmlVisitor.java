/*
 * Records which attachments content refers to, into a caller-owned map from space id to the set of
 * referenced attachment ids, filling it in place. Same-page attachments are handled exactly like
 * other-page ones. A reference to a whole space replaces that space's set with the marker -1.
 */
package com.dorrevan.confluentis.attachments;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.thumbnail.ThumbnailManager;
import com.atlassian.confluence.spaces.SpaceManager;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContentEventAttachmentXhtmlVisitor extends AbstractAttachmentXhtmlVisitor {
	/**
	 * Shared with the caller and changed in place; nothing here copies it.
	 */
	private final Map<Long, Set<Long>> attachmentsRefsMap;
	
	public ContentEventAttachmentXhtmlVisitor(UnusedAttachmentsConfig config, SpaceManager spaceManager, PageManager pageManager, AttachmentManager attachmentManager, ThumbnailManager thumbnailManager, Map<Long, Set<Long>> attachmentsRefsMap) {
		super(config, spaceManager, pageManager, attachmentManager, thumbnailManager);
		this.attachmentsRefsMap = attachmentsRefsMap;
	}
	
	@Override
	public void processAttachmentReference(long spaceId, long attachmentId) {
		// Creates the space's set on first use, so a space gets an entry as soon as one reference
		// arrives.
		Set<Long> attachmentsRefsSet = this.attachmentsRefsMap.get(spaceId);
		if (attachmentsRefsSet == null) {
			attachmentsRefsSet = new HashSet<Long>();
			this.attachmentsRefsMap.put(spaceId, attachmentsRefsSet);
		}
		attachmentsRefsSet.add(attachmentId);
	}

	@Override
	public void processSamePageAttachments(long spaceId, List<Attachment> attachments) {
		this.processOtherPageAttachments(spaceId, attachments);
	}

	@Override
	public void processOtherPageAttachments(long spaceId, List<Attachment> attachments) {		
		// An empty list adds no entry for the space, unlike processAttachmentReference, which
		// always creates one.
		if (attachments.size() > 0) {
			Set<Long> attachmentsRefsSet = this.attachmentsRefsMap.get(spaceId);
			if (attachmentsRefsSet == null) {
				attachmentsRefsSet = new HashSet<Long>();
				this.attachmentsRefsMap.put(spaceId, attachmentsRefsSet);
			}
			
			for (Attachment attachment: attachments) {
				attachmentsRefsSet.add(attachment.getId());
			}
		}
	}

	@Override
	public void processSpaceAttachments(long spaceId) {
		Set<Long> attachmentsRefsSet = this.attachmentsRefsMap.get(spaceId);
		if (attachmentsRefsSet == null) {
			attachmentsRefsSet = new HashSet<Long>();
			this.attachmentsRefsMap.put(spaceId, attachmentsRefsSet);
		}
		
		// Clearing before adding -1 turns, for example, {5, 9} into {-1}. This marks the whole
		// space as referenced. Ids added later still sit beside the -1.
		attachmentsRefsSet.clear();
		attachmentsRefsSet.add(-1L);		
	}
}
