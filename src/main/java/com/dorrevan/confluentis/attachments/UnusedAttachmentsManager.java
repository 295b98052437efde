/*
 * Contract for the service that finds, tracks and deletes unused attachments, called by the event
 * listener and the REST service. Search and deletion each come in pairs: a method returning a
 * LongTaskResponse starts the work for a user, and an overload takes the task object with a
 * ProgressMeter. Each has a matching cancel method. The remaining void methods keep stored results
 * in step with space, page, attachment and label changes.
 */
package com.dorrevan.confluentis.attachments;

import com.dorrevan.confluentis.attachments.data.LongTaskResponse;
import com.dorrevan.confluentis.attachments.data.UnusedAttachmentsFilterAndSortData;
import com.dorrevan.confluentis.attachments.data.UnusedAttachmentsListData;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.core.util.ProgressMeter;
import com.atlassian.user.User;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public interface UnusedAttachmentsManager {

	UnusedAttachmentsListData loadUnusedAttachmentsSpacesOnly();
	FindUnusedAttachmentsTaskResult loadUnusedAttachmentsResult(String spaceKey);
	
	void removeGlobalResult();
	
	LongTaskResponse findUnusedAttachments(User user);	
	void findUnusedAttachments(FindUnusedAttachmentsTask task, ProgressMeter progress);
	
	/**
	 * Either argument may be null, because the REST service passes the spaceKey and pageId query
	 * parameters through as they arrive.
	 */
	UnusedAttachmentsStatus getStatus(String spaceKey, Long pageId);
	
	void cancelFindUnusedAttachments();
	
	void processContent(ContentEntityObject contentEntity);
	
	void removeSpace(Space space);
	void updateSpace(Space space);
	void addSpaceLabel(Space space, String labelName);
	
	void removePage(AbstractPage page);
	/**
	 * oldSpaceId is the space the page left; the listener calls this only when it differs from the
	 * page's current space id.
	 */
	void movePage(AbstractPage page, Long oldSpaceId);
	void addPageLabel(AbstractPage page, String labelName);
	
	void removeAttachment(Attachment attachment);
	/**
	 * The listener calls this only after checking that the two space ids differ.
	 */
	void moveAttachment(Attachment attachment, Long oldSpaceId, Long newSpaceId);
	void renameAttachment(Attachment attachment, String newFileName);
	void addAttachmentLabel(Attachment attachment, String labelName);
	
	LongTaskResponse deleteUnusedAttachments(User user, boolean notifyWatchers, 
			UnusedAttachmentsFilterAndSortData filterAndSortData, String spaceSpecificSpaceKey, Long spaceSpecificPageId);
	
	/**
	 * The REST service uses this overload when the request lists attachment ids and the filter
	 * overload above otherwise. It passes the scope key and page id it resolved, and either may be
	 * null.
	 */
	LongTaskResponse deleteUnusedAttachments(User user, boolean notifyWatchers, Collection<Long> attachmentIdsToDelete, 
			String spaceSpecificSpaceKey, Long spaceSpecificPageId);
	
	void deleteUnusedAttachments(DeleteUnusedAttachmentsTask task, ProgressMeter progress, boolean notifyWatchers, 
			Long adminSpaceId, Map<Long, Set<Long>> attachmentIdsOnPagesToDeleteMap);
	
	void cancelDeleteAttachments(String spaceSpecificKey, Long spaceSpecificPageId);
	
	Set<Long> getFilteredAndSortedAttachmentIds(UnusedAttachmentsFilterAndSortData filterAndSortData);
}
