/*
 * Narrows a caller-owned map from space id to candidate unused attachment ids while content is
 * scanned. Each reference removes its id from that space's candidate set. References to ids that
 * are not candidates go into attachmentsRefsSet. A reference to a whole space adds it to
 * ignoredAttachmentsSpaces and sets its map entry to null. All three collections belong to the
 * caller and are changed in place.
 */
package com.dorrevan.confluentis.attachments;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.thumbnail.ThumbnailManager;
import com.atlassian.confluence.spaces.SpaceManager;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class FindTaskAttachmentXhtmlVisitor extends AbstractAttachmentXhtmlVisitor {
	private final Set<Long> ignoredAttachmentsSpaces;
	private final Map<Long, Set<Long>> unusedAttachmentsMap;
	/**
	 * Collects referenced ids that were not candidates in the referencing space, so the caller can
	 * handle them afterwards.
	 */
	private final Set<Long> attachmentsRefsSet;
	
	public FindTaskAttachmentXhtmlVisitor(UnusedAttachmentsConfig config, SpaceManager spaceManager, PageManager pageManager, AttachmentManager attachmentManager, ThumbnailManager thumbnailManager, Set<Long> ignoredAttachmentsSpaces, Map<Long, Set<Long>> unusedAttachmentsMap, Set<Long> attachmentsRefsSet) {
		super(config, spaceManager, pageManager, attachmentManager, thumbnailManager);
		this.ignoredAttachmentsSpaces = ignoredAttachmentsSpaces;
		this.unusedAttachmentsMap = unusedAttachmentsMap;
		this.attachmentsRefsSet = attachmentsRefsSet;
	}
	
	@Override
	public void processAttachmentReference(long spaceId, long attachmentId) {
		Set<Long> unusedAttachmentsSet = this.unusedAttachmentsMap.get(spaceId);
		// Example: with map {7: {10, 11}}, a reference (7, 10) leaves {7: {11}}, while (7, 12)
		// adds 12 to attachmentsRefsSet. When a space's value is null because the whole space is
		// referenced, every id goes to attachmentsRefsSet.
		if (unusedAttachmentsSet != null && unusedAttachmentsSet.contains(attachmentId)) {
			unusedAttachmentsSet.remove(attachmentId);
		} else {
			this.attachmentsRefsSet.add(attachmentId);
		}
	}

	@Override
	public void processSamePageAttachments(long spaceId, List<Attachment> attachments) {
		Set<Long> unusedAttachmentsSet = this.unusedAttachmentsMap.get(spaceId);
		
		for (Attachment attachment: attachments) {
			Long attachmentId = attachment.getId();
			
			// Unlike processOtherPageAttachments, ids that are not candidates are dropped rather
			// than recorded.
			if (unusedAttachmentsSet != null)
				unusedAttachmentsSet.remove(attachmentId);
		}
	}

	@Override
	public void processOtherPageAttachments(long spaceId, List<Attachment> attachments) {
		Set<Long> unusedAttachmentsSet = this.unusedAttachmentsMap.get(spaceId);
		
		for (Attachment attachment: attachments) {
			Long attachmentId = attachment.getId();

			if (unusedAttachmentsSet != null && unusedAttachmentsSet.contains(attachmentId)) {
				unusedAttachmentsSet.remove(attachmentId);
			} else {
				this.attachmentsRefsSet.add(attachmentId);
			}
		}
	}

	@Override
	public void processSpaceAttachments(long spaceId) {
		this.ignoredAttachmentsSpaces.add(spaceId);
		
		// Only keys that already exist are set to null, so no new spaces are added. Afterwards
		// get() returns null for this space, and the methods above skip removal.
		if (this.unusedAttachmentsMap.containsKey(spaceId))  {
			this.unusedAttachmentsMap.put(spaceId, null);
		}
	}
}
