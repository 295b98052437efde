/*
 * Finds attachments that no page, blog post or comment body references, and keeps the findings per
 * space and in one global entry through Bandana. A find task pages through content search results.
 * It lists each entity's latest attachments as candidates and hands every scanned body to an XHTML
 * visitor that shares the scan's sets and map. It then saves the ids per space, stamped with one
 * result time. While a scan runs, crtUnusedAttachmentsMap exposes its live map, so page, space,
 * label and attachment event handlers edit both that map and the saved entries. Delete tasks trash
 * the chosen ids and mark them so the matching removal event leaves the saved entry alone.
 */
package com.dorrevan.confluentis.attachments;

import bucket.core.persistence.hibernate.HibernateHandle;

import com.dorrevan.confluentis.attachments.data.LongTaskResponse;
import com.dorrevan.confluentis.attachments.data.UnusedAttachmentsFilterAndSortData;
import com.dorrevan.confluentis.attachments.data.UnusedAttachmentsListData;
import com.dorrevan.confluentis.attachments.util.UnusedAttachmentsUtil;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.bonnie.Handle;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.attachment.AttachmentTrashedEvent;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.labels.Labelable;
import com.atlassian.confluence.labels.Namespace;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.thumbnail.ThumbnailManager;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.search.v2.BooleanOperator;
import com.atlassian.confluence.search.v2.ContentSearch;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.SearchFilter;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.search.v2.SearchResults;
import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.lucene.LuceneSearchResults;
import com.atlassian.confluence.search.v2.query.BooleanQuery;
import com.atlassian.confluence.search.v2.query.ContentTypeQuery;
import com.atlassian.confluence.search.v2.query.InSpaceQuery;
import com.atlassian.confluence.search.v2.query.MultiTextFieldQuery;
import com.atlassian.confluence.search.v2.sort.CreatedSort;
import com.atlassian.confluence.search.v2.sort.FilenameSort;
import com.atlassian.confluence.search.v2.sort.FilesizeSort;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.SpaceStatus;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.confluence.xhtml.api.XhtmlVisitor;
import com.atlassian.core.util.ProgressMeter;
import com.atlassian.event.EventManager;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.user.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Task keys, the delete markers and the live scan map are instance fields. Status, cancellation
 * and event handlers therefore only see work started through this same instance.
 */
public class DefaultUnusedAttachmentsManager implements UnusedAttachmentsManager {
	
	private static final Logger log = LoggerFactory.getLogger(DefaultUnusedAttachmentsManager.class);

	/**
	 * Key in the global context. Its value lists the spaces whose saved set is non-empty, together
	 * with the result time of the scan that produced them.
	 */
	public static final String UNUSED_ATTACHMENTS_BANDANA_GLOBAL_KEY = DefaultUnusedAttachmentsManager.class.getName() + ":spaces";
	/**
	 * Key used in each space's own context. Its value holds that space's unused attachment ids and
	 * the result time they were saved with.
	 */
	public static final String UNUSED_ATTACHMENTS_BANDANA_SPACE_KEY = DefaultUnusedAttachmentsManager.class.getName() + ":attachments";
	
	private final TransactionTemplate transactionTemplate;
	private final SearchManager searchManager;
	private final ContentEntityManager contentEntityManager;
	private final SpaceManager spaceManager;
	private final LabelManager labelManager;
	private final PageManager pageManager;
	private final AttachmentManager attachmentManager;
	private final ConfluenceIndexer indexer;
	private final EventManager eventManager;
	private final ThumbnailManager thumbnailManager;
	private final PluginSettingsFactory pluginSettingsFactory;
	private final XhtmlContent xhtmlContent;
	private final I18nResolver i18n;
	private final LongRunningTaskManager taskManager;
	private final BandanaManager bandanaManager;
	
	/**
	 * Key of the most recent task started with neither space nor page, whether find or delete.
	 * getStatus(null, null) shows the find task only while this is the same object as findTaskKey.
	 */
	private UnusedAttachmentsLongRunningTaskKey lastAdminTaskKey;
	/**
	 * The single tracked find task. It is replaced only when a new find starts after the previous
	 * one has finished or been cancelled.
	 */
	private UnusedAttachmentsLongRunningTaskKey findTaskKey;
	/**
	 * Delete task keys, stored under the page id as text or else the space key. An admin delete
	 * with neither is stored under the null key, which HashMap accepts.
	 */
	private Map<String, UnusedAttachmentsLongRunningTaskKey> deleteTaskKeyMap = new HashMap<String, UnusedAttachmentsLongRunningTaskKey>();
	/**
	 * Ids trashed by a delete task. removeAttachment consumes each id once, so the saved entry
	 * that the delete loop already edited is not edited again.
	 */
	private Set<Long> skipRemoveEventAttachments = new HashSet<Long>();
	/**
	 * Map of space id to unused ids for the running scan, or null when no scan runs. It is
	 * volatile so event threads see it being set and cleared, and handlers mutate it in place
	 * while the scan fills it.
	 */
	private volatile Map<Long, Set<Long>> crtUnusedAttachmentsMap;

	public DefaultUnusedAttachmentsManager(final TransactionTemplate transactionTemplate, final SearchManager searchManager,
			@Qualifier("contentEntityManager") final ContentEntityManager contentEntityManager,
			final SpaceManager spaceManager, final LabelManager labelManager, final PageManager pageManager,
			final AttachmentManager attachmentManager, final ConfluenceIndexer indexer, final EventManager eventManager,
			final ThumbnailManager thumbnailManager, final PluginSettingsFactory pluginSettingsFactory,
			final XhtmlContent xhtmlContent, final I18nResolver i18n, final LongRunningTaskManager taskManager,
			final BandanaManager bandanaManager) {
		this.transactionTemplate = transactionTemplate;
		this.searchManager = searchManager;
		this.contentEntityManager = contentEntityManager;
		this.spaceManager = spaceManager;
		this.labelManager = labelManager;
		this.pageManager = pageManager;
		this.attachmentManager = attachmentManager;
		this.indexer = indexer;
		this.eventManager = eventManager;
		this.thumbnailManager = thumbnailManager;
		this.pluginSettingsFactory = pluginSettingsFactory;
		this.xhtmlContent = xhtmlContent;
		this.i18n = i18n;
		this.taskManager = taskManager;
		this.bandanaManager = bandanaManager;
	}
	
	/**
	 * Looks the find task up by user and id in the task manager. The result is null before any
	 * find has started, and the cast relies on findTaskKey only ever naming a find task.
	 */
	public FindUnusedAttachmentsTask getFindTask() {
		return findTaskKey == null ? null : (FindUnusedAttachmentsTask)taskManager.getLongRunningTask(findTaskKey.getUser(), findTaskKey.getTaskId());
	}

	/**
	 * With neither space nor page, the find task is reported only if it was the last admin task.
	 * Every other case uses the same key rule as getDeleteTask, so starting an admin delete after
	 * a find hides the find status. Returns null when no task is found.
	 */
	@Override
	public UnusedAttachmentsStatus getStatus(final String spaceKey, final Long pageId) {
		AbstractUnusedAttachmentsTask task = null;
		if(spaceKey == null && pageId == null && lastAdminTaskKey == findTaskKey) {
			task = getFindTask();
		}
		else {
			task = getDeleteTask(spaceKey, pageId);
		}
		if(task == null) {
			return null;
		}
		
		UnusedAttachmentsStatus status = new UnusedAttachmentsStatus();
		// A task counts as a delete task whenever its id differs from the tracked find task's id;
		// with no find task, any task counts.
		status.isDeleteTask = task.getTaskId() != (findTaskKey == null ? null : findTaskKey.getTaskId());
		// The message reads delete, save (a find task in its saving phase) or search. Each form is
		// filled with the current count and the total.
		status.message = i18n.getText(
				status.isDeleteTask ? "com.dorrevan.confluentis.attachments.message.delete.status" :
					(((FindUnusedAttachmentsTask)task).isSaveTask() ? "com.dorrevan.confluentis.attachments.message.save.status" :
					"com.dorrevan.confluentis.attachments.message.search.status"),
					new Serializable[]{task.getCurrentCount(), task.getTotal()});
		// Both entry points that start tasks refuse new work while this flag is true.
		status.inProgress = !task.isComplete() && !task.isCancelled();
		status.cancelled = task.isCancelled();
		status.success = task.isSuccessful();
		status.elapsedTime = task.getPrettyElapsedTime();
		status.percentage = task.getPercentageComplete();
		
		return status;
	}
	
	/**
	 * Reads only the global entry and returns null when none was saved. The spaces field stays
	 * unset when the saved array is null, and only the result time is copied.
	 */
	@Override
	public synchronized UnusedAttachmentsListData loadUnusedAttachmentsSpacesOnly() {
		UnusedAttachmentsListData listData = null;
		FindUnusedAttachmentsGlobalResult globalResult = (FindUnusedAttachmentsGlobalResult)bandanaManager.getValue(
				ConfluenceBandanaContext.GLOBAL_CONTEXT, UNUSED_ATTACHMENTS_BANDANA_GLOBAL_KEY, false);
        if(globalResult != null) {
        	listData = new UnusedAttachmentsListData();
        	Long[] spaceIds = globalResult.getUnusedAttachmentsSpaces();
        	if(spaceIds != null) {
        		listData.setSpaces(new HashSet<Long>(Arrays.asList(spaceIds)));
        	}
        	listData.setResultTime(globalResult.getResultTime());
        }
		return listData;
	}

	/**
	 * A null or blank key loads every space listed in the global entry, using the global time. A
	 * named key loads only that space, taking the time from its own entry. An unknown key, or a
	 * missing global entry, yields null.
	 */
	@Override
	public synchronized FindUnusedAttachmentsTaskResult loadUnusedAttachmentsResult(final String spaceKey) {
		Long resultTime = null;
		Long[] spaceIds = null;
		if(spaceKey == null || spaceKey.trim().length() == 0) {
			FindUnusedAttachmentsGlobalResult globalResult = (FindUnusedAttachmentsGlobalResult)bandanaManager.getValue(
					ConfluenceBandanaContext.GLOBAL_CONTEXT, UNUSED_ATTACHMENTS_BANDANA_GLOBAL_KEY, false);
            if(globalResult != null) {
            	spaceIds = globalResult.getUnusedAttachmentsSpaces();
            	resultTime = globalResult.getResultTime();
            }
		}
		else {
			final Space space = spaceManager.getSpace(spaceKey);
			spaceIds = space == null ? null : new Long[]{space.getId()};
		}

		return loadUnusedAttachmentsResult(resultTime, spaceIds);
	}
	
	/**
	 * Loads one space with its own saved time. The returned map holds only that space, so saving
	 * it back rewrites that single space entry and no other.
	 */
	private FindUnusedAttachmentsTaskResult loadUnusedAttachmentsResult(final Long spaceId) {
		return loadUnusedAttachmentsResult(null, new Long[]{spaceId});
	}

	/**
	 * Builds a result from per-space entries. Spaces that no longer exist, or that have no entry,
	 * are skipped, and an entry saved without ids maps to null. With no time from the caller or
	 * any entry the result is null. A global entry with a time but no spaces therefore still gives
	 * an empty, non-null result.
	 */
	private FindUnusedAttachmentsTaskResult loadUnusedAttachmentsResult(Long resultTime, Long[] spaceIds) {
		FindUnusedAttachmentsTaskResult result = null;
		if(spaceIds != null) {
			Map<Long, Set<Long>> unusedAttachments = new HashMap<Long, Set<Long>>();
			for(Long spaceId : spaceIds) {
				final Space space = spaceManager.getSpace(spaceId);
				if(space != null) {
		            FindUnusedAttachmentsSpaceResult spaceResult = (FindUnusedAttachmentsSpaceResult)bandanaManager.getValue(
		            		new ConfluenceBandanaContext(space), UNUSED_ATTACHMENTS_BANDANA_SPACE_KEY, false);
		            if(spaceResult != null) {
		            	Set<Long> attachmentIdsSet = null;
		    			Long[] attachmentIds = spaceResult.getUnusedAttachments();
		    			if(attachmentIds != null) {
		    				attachmentIdsSet = new HashSet<Long>(attachmentIds.length);
		    				for(Long attachmentId : attachmentIds) {
		    					attachmentIdsSet.add(attachmentId);
		    				}
		    			}
		            	unusedAttachments.put(spaceId, attachmentIdsSet);
		            	// The first entry found fixes the time; times of later entries are not
		            	// compared with it.
		            	if(resultTime == null) {
		            		resultTime = spaceResult.getResultTime();
		            	}
		            }
				}
			}
			if(resultTime != null) {
				result = new FindUnusedAttachmentsTaskResult(unusedAttachments, resultTime);
			}
		}
		return result;
	}
	
	/**
	 * Cancels a running find first, then removes only the global entry. Per-space entries stay in
	 * Bandana and can still be loaded by space key.
	 */
	@Override
	public synchronized void removeGlobalResult() {
		cancelFindUnusedAttachments();
        bandanaManager.removeValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, UNUSED_ATTACHMENTS_BANDANA_GLOBAL_KEY);
	}

	/**
	 * Writes one entry per space key in the result, storing null ids for an empty or null set.
	 * When isGlobal is true it also rewrites the global entry listing only spaces that had ids. A
	 * null result clears the global entry only when isGlobal. Event handlers pass false with no
	 * task and no meter to re-save the spaces they edited.
	 */
	private synchronized void saveUnusedAttachmentsResult(
			final FindUnusedAttachmentsTaskResult result, final boolean isGlobal,
			final FindUnusedAttachmentsTask task, final ProgressMeter progress) {
		if(result == null) {
			if(isGlobal) {
				bandanaManager.removeValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, UNUSED_ATTACHMENTS_BANDANA_GLOBAL_KEY);
			}
		}
		else {
			if(task != null) {
				// Switches the find task's status message from searching to saving.
				task.setSaveTask(true);
			}
			Long[] spaceIds = null;
			Map<Long, Set<Long>> unusedAttachments = result.getUnusedAttachments();
			if(unusedAttachments != null) {
				Set<Long> spaceIdsSet = unusedAttachments.keySet();
				spaceIds = spaceIdsSet.toArray(new Long[spaceIdsSet.size()]);
			}
			Set<Long> globalSpaceIds = null;

			if(spaceIds != null) {
				if(progress != null) {
					// The meter restarts here and now counts spaces instead of search hits.
					progress.setTotalObjects(spaceIds.length);
		            progress.setCurrentCount(0);
				}
				globalSpaceIds = new HashSet<Long>();
				for(Long spaceId : spaceIds) {
					// The only caller that passes a task also passes its meter. A cancel returns
					// before the global entry is written.
					if(task != null && task.isCancelled()) {
	        			progress.setPercentage(100);
	        			progress.setCompletedSuccessfully(false);
		        		return;
					}

	            	final Space space = spaceManager.getSpace(spaceId);
		            if(space != null) {
		            	Long[] attachmentIds = null;
		            	Set<Long> attachmentIdsSet = result.getUnusedAttachments().get(spaceId);
		            	// A space with an empty or null set is saved with null ids, which
		            	// overwrites any ids it held before, and it is left out of the global
		            	// list.
		            	if(attachmentIdsSet != null && attachmentIdsSet.size() > 0) {
		            		attachmentIds = attachmentIdsSet.toArray(new Long[attachmentIdsSet.size()]);
		            		globalSpaceIds.add(spaceId);
		            	}
			            FindUnusedAttachmentsSpaceResult spaceResult = new FindUnusedAttachmentsSpaceResult(attachmentIds,
								result.getResultTime());
	                    bandanaManager.setValue(new ConfluenceBandanaContext(space), UNUSED_ATTACHMENTS_BANDANA_SPACE_KEY, spaceResult);
		            }
		            
		            if(progress != null) {
			            progress.setCurrentCount(progress.getCurrentCount() + 1);
		            }
				}
			}
			// Example: the map {1: {10, 11}, 2: {}} saves ids for space 1 and null for space 2,
			// and the global entry then lists only space 1.
			if(isGlobal) {
				FindUnusedAttachmentsGlobalResult globalResult = new FindUnusedAttachmentsGlobalResult(
						globalSpaceIds == null ? null : globalSpaceIds.toArray(new Long[globalSpaceIds.size()]), result.getResultTime());
	            bandanaManager.setValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, UNUSED_ATTACHMENTS_BANDANA_GLOBAL_KEY, globalResult);
			}
		}
	}
	
	/**
	 * Refuses while the admin status is in progress. Otherwise it starts a new find unless the
	 * tracked one is still running, untracking a finished one first. In both of the latter cases
	 * the response is accepted, even when no new task was started.
	 */
	@Override
	public LongTaskResponse findUnusedAttachments(User user) {
		LongTaskResponse response = new LongTaskResponse();
		UnusedAttachmentsStatus status = getStatus(null, null);
		if(status != null && status.inProgress) {
			response.accepted = false;
		}
		else {
			FindUnusedAttachmentsTask task = getFindTask();
			if(task == null || task.isComplete() || task.isCancelled()) {
				if(task != null) {
					taskManager.stopTrackingLongRunningTask(findTaskKey.getTaskId());
				}
				task = new FindUnusedAttachmentsTask(transactionTemplate, this);
				// The id returned by startLongRunningTask, paired with the user, is what
				// getFindTask later uses to fetch the task.
				task.setTaskId(taskManager.startLongRunningTask(user, task));
				findTaskKey = new UnusedAttachmentsLongRunningTaskKey(user, task.getTaskId());
				// Making the find task the last admin task is what lets getStatus(null, null)
				// report it.
				lastAdminTaskKey = findTaskKey;
			}
			response.accepted = true;
		}
		return response;
	}
	
	/**
	 * Configuration is read once per scan. The key and label lists become sets, and a filename
	 * predicate is built only when the pattern text is non-blank, so a blank setting filters
	 * nothing.
	 */
	@Override
	public void findUnusedAttachments(final FindUnusedAttachmentsTask task, final ProgressMeter progress) {
		final UnusedAttachmentsConfig config = UnusedAttachmentsConfig.getInstance(pluginSettingsFactory);

		Set<String> extentIncludeSpaceKeys = UnusedAttachmentsUtil.getLabels(config.getExtentIncludeSpaceKeys());
		Set<String> extentIncludeSpaceLabels = UnusedAttachmentsUtil.getLabels(config.getExtentIncludeSpaceLabels());
		Set<String> extentExcludeSpaceKeys = UnusedAttachmentsUtil.getLabels(config.getExtentExcludeSpaceKeys());
		Set<String> extentExcludeSpaceLabels = UnusedAttachmentsUtil.getLabels(config.getExtentExcludeSpaceLabels());
		Set<String> filtersExcludeSpaceLabels = UnusedAttachmentsUtil.getLabels(config.getFiltersExcludeSpaceLabels());
		Set<String> filtersExcludePageLabels = UnusedAttachmentsUtil.getLabels(config.getFiltersExcludePageLabels());
		Set<String> filtersExcludeAttachmentLabels = UnusedAttachmentsUtil.getLabels(config.getFiltersExcludeAttachmentLabels());
		Predicate<Attachment> filtersExcludeAttachmentPatternsFilter = null;
		String filtersExcludePatterns = config.getFiltersExcludeAttachmentPatterns();
		if(filtersExcludePatterns != null && filtersExcludePatterns.trim().length() > 0) {
			// The predicate keeps only attachments whose filename matches none of the patterns.
			filtersExcludeAttachmentPatternsFilter = attachmentFilenameFilter(filtersExcludePatterns);
		}

		// These three collections are also given to the visitor and live for the whole scan, so
		// their contents carry over from one entity to the next.
		Set<Long> ignoredAttachmentsSpaces = new HashSet<Long>();
		// Synchronized because event handlers edit this same map through crtUnusedAttachmentsMap
		// while the scan is still adding to it.
		Map<Long, Set<Long>> unusedAttachmentsMap = Collections.synchronizedMap(new HashMap<Long, Set<Long>>());
		Set<Long> attachmentsRefsSet = new HashSet<Long>();
		crtUnusedAttachmentsMap = unusedAttachmentsMap;
		try {
			List<XhtmlVisitor> visitors = new ArrayList<XhtmlVisitor>();
			visitors.add(new FindTaskAttachmentXhtmlVisitor(config, spaceManager, pageManager, attachmentManager,
					thumbnailManager, ignoredAttachmentsSpaces, unusedAttachmentsMap, attachmentsRefsSet));
			// Space extent: explicit include keys are intersected with the spaces carrying include
			// labels when both are given. Exclude keys and excluded-label spaces are combined and
			// then removed. Null throughout means every space. Example: include {A, B}, include
			// label gives {B, C}, exclude {B} leaves an empty set, so no search runs and an empty
			// result is saved.
			Set<String> includeSpaceKeys = null;
			if(extentIncludeSpaceKeys != null && extentIncludeSpaceKeys.size() > 0) {
				includeSpaceKeys = new HashSet<String>();
				includeSpaceKeys.addAll(extentIncludeSpaceKeys);
			}
			Set<String> includeSpaceLabelsSpaceKeys = null;
			if(extentIncludeSpaceLabels != null && extentIncludeSpaceLabels.size() > 0) {
				includeSpaceLabelsSpaceKeys = new HashSet<String>();
				for(String labelName : extentIncludeSpaceLabels) {
					// Labels are looked up in the team namespace. An unknown label adds no space,
					// so include labels that match nothing produce an empty, non-null set that
					// searches no space at all.
					final Label label = labelManager.getLabel(labelName, Namespace.TEAM);
					if(label != null) {
						final List<Space> labelSpaces = labelManager.getSpacesWithLabel(label);
						for(final Space space : labelSpaces) {
							includeSpaceLabelsSpaceKeys.add(space.getKey());
						}
					}
				}
			}
			if(includeSpaceKeys == null) {
				includeSpaceKeys = includeSpaceLabelsSpaceKeys;
			}
			else if(includeSpaceLabelsSpaceKeys != null) {
				includeSpaceKeys.retainAll(includeSpaceLabelsSpaceKeys);
			}
			Set<String> excludeSpaceKeys = null;
			if(extentExcludeSpaceKeys != null && extentExcludeSpaceKeys.size() > 0) {
				excludeSpaceKeys = new HashSet<String>();
				excludeSpaceKeys.addAll(extentExcludeSpaceKeys);
			}
			Set<String> excludeSpaceLabelsSpaceKeys = null;
			if(extentExcludeSpaceLabels != null && extentExcludeSpaceLabels.size() > 0) {
				excludeSpaceLabelsSpaceKeys = new HashSet<String>();
				for(String labelName : extentExcludeSpaceLabels) {
					final Label label = labelManager.getLabel(labelName, Namespace.TEAM);
					if(label != null) {
						final List<Space> labelSpaces = labelManager.getSpacesWithLabel(label);
						for(final Space space : labelSpaces) {
							excludeSpaceLabelsSpaceKeys.add(space.getKey());
						}
					}
				}
			}
			if(excludeSpaceKeys == null) {
				excludeSpaceKeys = excludeSpaceLabelsSpaceKeys;
			}
			else if(excludeSpaceLabelsSpaceKeys != null) {
				excludeSpaceKeys.addAll(excludeSpaceLabelsSpaceKeys);
			}
			// Exclusions without inclusions become an explicit list of every space not excluded.
			if(includeSpaceKeys == null) {
				if(excludeSpaceKeys != null) {
					includeSpaceKeys = new HashSet<String>();
					final List<Space> spaces = spaceManager.getAllSpaces();
					for(Space space : spaces) {
						if(!excludeSpaceKeys.contains(space.getKey())) {
							includeSpaceKeys.add(space.getKey());
						}
					}
				}
			}
			else if(excludeSpaceKeys != null) {
				includeSpaceKeys.removeAll(excludeSpaceKeys);
			}
			// Archived spaces leave the extent. With no extent yet, a list of every non-archived
			// space is built, and included keys that name no space are dropped.
			if(config.isExtentIgnoreArchivedSpaces()) {
				final Set<String> spaceKeys = new HashSet<String>();
				if(includeSpaceKeys == null) {
					final List<Space> spaces = spaceManager.getAllSpaces();
					for(Space space : spaces) {
						if(!space.isArchived()) {
							spaceKeys.add(space.getKey());
						}
					}
				}
				else {
					for(String spaceKey : includeSpaceKeys) {
						final Space space = spaceManager.getSpace(spaceKey);
						if(space != null && !space.isArchived()) {
							spaceKeys.add(space.getKey());
						}
					}
				}
				includeSpaceKeys = spaceKeys;
			}
			// Only pages, blog posts and comments are searched. When the space set is null, every
			// space is searched.
			final SearchQuery contentTypeQuery = BooleanQuery.orQuery(
					new ContentTypeQuery(ContentTypeEnum.PAGE),
					new ContentTypeQuery(ContentTypeEnum.BLOG),
					new ContentTypeQuery(ContentTypeEnum.COMMENT));
			boolean hasMore = true;
			SearchQuery query = null;
			if(includeSpaceKeys == null) {
				query = contentTypeQuery;
			}
			else if(includeSpaceKeys.size() > 0) {
				query = BooleanQuery.andQuery(
						new InSpaceQuery(includeSpaceKeys),
						contentTypeQuery);
			}
			else {
				hasMore = false;
			}
			SearchSort sort = null;
			SearchFilter securityFilter = null;
			long pageId;
			ContentEntityObject contentEntity;
			long spaceId;
			progress.setCurrentCount(0);
			int startIndex = 0;
			// Results come in pages of 500, and paging continues while the unfiltered count
			// exceeds the end of the current page. Example: 1200 hits run with start indexes 0,
			// 500 and 1000, then stop, since 1200 is not above 1500.
			final int maxResults = 500;
			while(hasMore) {
				final ContentSearch search = new ContentSearch(query, sort, securityFilter, startIndex, maxResults);
				SearchResults searchResults = null;
				try {
					searchResults = searchManager.search(search);
				} catch (final InvalidSearchException e) {
					// An invalid query counts as no hits, which also ends the paging.
					searchResults = LuceneSearchResults.EMPTY_RESULTS;
				}
				if(startIndex == 0) {
					// The total is set from the first page and counts search hits.
					progress.setTotalObjects(searchResults.getUnfilteredResultsCount());
				}
	            hasMore = searchResults.getUnfilteredResultsCount() > startIndex + maxResults;
	            startIndex += maxResults;
	            final List<SearchResult> allSearchResults = searchResults.getAll();
	            for(final SearchResult searchResult : allSearchResults) {
            	// Checked before each hit. Clearing the live map makes event handlers stop editing
            	// it, and nothing is saved on this path.
            	if(task.isCancelled()) {
        			progress.setPercentage(100);
        			progress.setCompletedSuccessfully(false);
            		crtUnusedAttachmentsMap = null;
	        		return;
				}
					final Handle handle = searchResult.getHandle();
					if(handle instanceof HibernateHandle) {
						// Only hits with a database handle are processed; every other hit still
						// advances the meter below.
						pageId = ((HibernateHandle)handle).getId();
						contentEntity = contentEntityManager.getById(pageId);
						if(contentEntity != null) {
							if(log.isDebugEnabled()) {
								log.debug("Processing content entity: " + pageId + " | " + contentEntity.getTitle() + " | " + contentEntity.getClass().getName());
							}
							// Determine the content space, for filtering purposes.
							final Space space = contentEntity instanceof AbstractPage
									? ((AbstractPage)contentEntity).getSpace()
									: contentEntity instanceof Comment
											? ((Comment)contentEntity).getSpace() : null;
							spaceId = space.getId();
							// Every space reached gets a key, even with a null set. Handlers'
							// containsKey checks then treat it as part of the live scan, and
							// saving writes an empty entry for it.
							if(!unusedAttachmentsMap.containsKey(spaceId)) {
								unusedAttachmentsMap.put(spaceId, null);
							}

							// Filter by space labels.
							boolean ignoreSpaceAttachments = ignoredAttachmentsSpaces.contains(spaceId);
							if(!ignoreSpaceAttachments) {
								// Ignore archived spaces.
								ignoreSpaceAttachments = config.isFiltersIgnoreArchivedSpaces()
										&& space.getSpaceStatus() == SpaceStatus.ARCHIVED;
								if(!ignoreSpaceAttachments) {
									ignoreSpaceAttachments = hasAnyOfTheLabels(
											space.getDescription(), filtersExcludeSpaceLabels);
								}
							}
							// An ignored space is remembered, so its checks run once per scan. Its
							// attachments are never listed, but its bodies are still scanned
							// below.
							if(ignoreSpaceAttachments) {
								ignoredAttachmentsSpaces.add(spaceId);
							}
							else {
								// Filter by page labels.
								boolean ignoreEntityAttachments = hasAnyOfTheLabels(
										contentEntity, filtersExcludePageLabels);
								if(!ignoreEntityAttachments) {
									List<Attachment> attachments = contentEntity.getLatestVersionsOfAttachments();
									if(filtersExcludeAttachmentPatternsFilter != null) {
										attachments = attachments.stream()
												.filter(filtersExcludeAttachmentPatternsFilter)
												.collect(Collectors.toList());
									}
									for(final Attachment attachment : attachments) {
										// Filter by attachment labels.
										boolean ignoreAttachment = hasAnyOfTheLabels(
												attachment, filtersExcludeAttachmentLabels);
										if(!ignoreAttachment) {
											final long attachmentId = attachment.getId();
											// An id already in the reference set was marked as
											// referenced by an earlier body. It is taken out of
											// that set instead of being listed as unused.
											if(attachmentsRefsSet.contains(attachmentId)) {
												attachmentsRefsSet.remove(attachmentId);
											}
											else {
												Set<Long> unusedAttachmentsSet = unusedAttachmentsMap.get(spaceId);
												if(unusedAttachmentsSet == null) {
													// Each new set is synchronized like the map, because
													// handlers may remove ids from it during the scan.
													unusedAttachmentsSet = Collections.synchronizedSet(new HashSet<Long>());
													unusedAttachmentsMap.put(spaceId, unusedAttachmentsSet);
												}
												unusedAttachmentsSet.add(attachmentId);
											}
										}
									}
								}
							}
							
							// Scan the body of the content, and of its previous versions unless history is ignored.
							for(;;) {
								// A body reaches the visitors only when toProcessXhtml accepts it.
								final String content = contentEntity.getEntity().getBodyAsString();
								if(AbstractAttachmentXhtmlVisitor.toProcessXhtml(content)) {
									xhtmlContent.handleXhtmlElements(content, new DefaultConversionContext(
											contentEntity.toPageContext()), visitors);
								}
								// Only pages and blog posts step back through earlier versions,
								// and only when history is not ignored; comments are scanned once.
								// Each step replaces contentEntity, so the loop ends after the
								// oldest version.
								if(config.isIgnoreHistory() 
										|| !(contentEntity.getTypeEnum() == ContentTypeEnum.PAGE 
												|| contentEntity.getTypeEnum() == ContentTypeEnum.BLOG)) {
									break;
								}
								if((contentEntity = contentEntityManager.getPreviousVersion(contentEntity)) == null) {
									break;
								}
							}
						}
					}
					// Reporting an increased number of attachments (the total might be different at the end)
					// might be confusing to the user. So we increment the progress meter only in this case.
		            if(progress.getTotal() > progress.getCurrentCount() + 1) {
			            progress.setCurrentCount(progress.getCurrentCount() + 1);
			            progress.setStatus(null);
		            }
				}
			}
			
			// The current time becomes the shared result time for every space entry and for the
			// global entry, and the task switches to its save message.
			saveUnusedAttachmentsResult(new FindUnusedAttachmentsTaskResult(
					unusedAttachmentsMap, System.currentTimeMillis()),
					true, task, progress);

			progress.setPercentage(100);
			progress.setCompletedSuccessfully(true);
		} catch (Exception e) {
			if(log.isErrorEnabled()) {
				log.error("Unused attachments search failed.", e);
			}
			progress.setPercentage(100);
			progress.setCompletedSuccessfully(false);
    	}
		// Cleared after both success and failure, so handlers stop editing the finished map.
		crtUnusedAttachmentsMap = null;
	}

	/**
	 * Returns a new set of label names, or null when the object is null or has no labels, so
	 * callers treat missing and empty alike.
	 */
	private static Set<String> getLabels(final Labelable labelable) {
		Set<String> labelSet = null;
		if(labelable != null) {
			final List<Label> labels = labelable.getLabels();
			if(labels != null) {
				if(labels.size() > 0) {
					labelSet = new HashSet<String>();
					for(final Label label : labels) {
						labelSet.add(label.getName());
					}
				}
			}
		}
		return labelSet;
	}
	
	/**
	 * True when the object carries at least one of the given names; a null or empty filter never
	 * matches. retainAll works on the fresh set from getLabels, so the object's own labels are not
	 * changed.
	 */
	static boolean hasAnyOfTheLabels(final Labelable labelable, final Set<String> labels) {
		boolean hasAnyLabel = false;
		if(labels != null && labels.size() > 0) {
			final Set<String> labelSet = getLabels(labelable);
			if(labelSet != null && labelSet.size() > 0) {
				labelSet.retainAll(labels);
				if(labelSet.size() > 0) {
					hasAnyLabel = true;
				}
			}
		}
		return hasAnyLabel;
	}
	
	/**
	 * Returns a predicate that is true for attachments to keep, those whose filename matches none
	 * of the patterns. When the pattern string is null, every attachment tests false and is
	 * excluded.
	 */
	public static Predicate<Attachment> attachmentFilenameFilter(final String fileNamePatterns) {
		if(fileNamePatterns != null) {
	        final List<Pattern> patterns = AbstractAttachmentXhtmlVisitor.compileFilenamePatterns(fileNamePatterns);
	        return (attachment) -> !patterns.stream().anyMatch(pattern -> pattern.matcher(attachment.getFileName()).matches());
		}
		else {
			return (attachment) -> false;
		}
	}

	/**
	 * Acts only if the space has a saved entry or is keyed in the live scan. It then removes the
	 * space from the live map and, when an entry was saved, stores it without ids and drops it
	 * from the global list.
	 */
	@Override
	public void removeSpace(final Space space) {
		final FindUnusedAttachmentsTaskResult result = loadUnusedAttachmentsResult(space.getId());
		if(result != null || crtUnusedAttachmentsMap != null && crtUnusedAttachmentsMap.containsKey(space.getId())) {
			if(crtUnusedAttachmentsMap != null) {
				// If the current task is active, remove all attachments in this space.
				clearUnusedAttachments(space);
			}
			if(result != null) {
				clearUnusedAttachments(space, result);
			}
		}
	}
	
	/**
	 * Removing the key also makes later containsKey checks fail for this space. If the scan
	 * reaches the space again, it puts the key back.
	 */
	private void clearUnusedAttachments(final Space space) {
		crtUnusedAttachmentsMap.remove(space.getId());
	}
	
	/**
	 * Emptying the space's entry and saving stores it without ids. The space is then dropped from
	 * the global list.
	 */
	private void clearUnusedAttachments(final Space space, final FindUnusedAttachmentsTaskResult result) {
		// The loaded result holds only this space, so the save below rewrites this one entry.
		final Map<Long, Set<Long>> unusedAttachmentsMap = result.getUnusedAttachments();
		unusedAttachmentsMap.put(space.getId(), null);
		saveUnusedAttachmentsResult(result, false, null, null);
		updateGlobalResult(result.getResultTime(), null, space.getId());
	}

	/**
	 * Only archiving matters, and only when archived spaces are filtered out. The saved entry is
	 * cleared only when its time equals the global entry's time, so an entry left over from an
	 * older scan that did not cover this space is kept.
	 */
	@Override
	public void updateSpace(final Space space) {
		final FindUnusedAttachmentsTaskResult result = loadUnusedAttachmentsResult(space.getId());
		if(result != null || crtUnusedAttachmentsMap != null && crtUnusedAttachmentsMap.containsKey(space.getId())) {
            final UnusedAttachmentsConfig config = UnusedAttachmentsConfig.getInstance(pluginSettingsFactory);
            if(config.isFiltersIgnoreArchivedSpaces() && space.getSpaceStatus() == SpaceStatus.ARCHIVED) {
            	// If the space is now archived, remove all attachments in it.
    			if(crtUnusedAttachmentsMap != null) {
    				// If the current task is active, remove all attachments in this space.
    				clearUnusedAttachments(space);
    			}
    			
	    		final FindUnusedAttachmentsGlobalResult globalResult = (FindUnusedAttachmentsGlobalResult)bandanaManager.getValue(
	    				ConfluenceBandanaContext.GLOBAL_CONTEXT, UNUSED_ATTACHMENTS_BANDANA_GLOBAL_KEY, false);
	            if(result != null && globalResult != null && globalResult.getResultTime() == result.getResultTime()) {
		            // If the global result is active, remove all attachments in this space,
	    			clearUnusedAttachments(space, result);
	            }
            }
		}
	}

	/**
	 * Same steps as updateSpace, triggered when the added label is one of the excluded space
	 * labels; adding any other label changes nothing.
	 */
	@Override
	public void addSpaceLabel(final Space space, final String label) {
		final FindUnusedAttachmentsTaskResult result = loadUnusedAttachmentsResult(space.getId());
		// If no current task is active, removed the attachments only if there is a
		// saved result for this space.
		if(result != null || crtUnusedAttachmentsMap != null && crtUnusedAttachmentsMap.containsKey(space.getId())) {
            final UnusedAttachmentsConfig config = UnusedAttachmentsConfig.getInstance(pluginSettingsFactory);
            final Set<String> filtersExcludeSpaceLabels = UnusedAttachmentsUtil.getLabels(config.getFiltersExcludeSpaceLabels());
            if(filtersExcludeSpaceLabels != null && filtersExcludeSpaceLabels.contains(label)) {
            	// If the space label is now excluded by filter, remove all attachments in it.
    			if(crtUnusedAttachmentsMap != null) {
    				// If the current task is active, remove all attachments in this space.
    				clearUnusedAttachments(space);
    			}
    			
	    		final FindUnusedAttachmentsGlobalResult globalResult = (FindUnusedAttachmentsGlobalResult)bandanaManager.getValue(
	    				ConfluenceBandanaContext.GLOBAL_CONTEXT, UNUSED_ATTACHMENTS_BANDANA_GLOBAL_KEY, false);
	            if(result != null && globalResult != null && globalResult.getResultTime() == result.getResultTime()) {
		            // If the global result is active, remove all attachments in this space,
	    			clearUnusedAttachments(space, result);
	            }
            }
		}
	}

	/**
	 * Collects the page's latest attachment ids and removes them from the live map and from the
	 * saved space entry. The space leaves the global list only when its saved set becomes empty.
	 */
	@Override
	public void removePage(final AbstractPage page) {
		final FindUnusedAttachmentsTaskResult result = loadUnusedAttachmentsResult(page.getSpace().getId());
		if(result != null || crtUnusedAttachmentsMap != null && crtUnusedAttachmentsMap.containsKey(page.getSpace().getId())) {
			final Set<Long> pageAttachments = new HashSet<Long>();
			for(final Attachment attachment : attachmentManager.getLatestVersionsOfAttachments(page)) {
				pageAttachments.add(attachment.getId());
			}
			if(crtUnusedAttachmentsMap != null) {
				clearUnusedAttachments(page.getSpace().getId(), pageAttachments);
			}
			if(result != null) {
				clearUnusedAttachments(page.getSpace().getId(), pageAttachments, result);
			}
		}
	}
	
	/**
	 * Does nothing when no scan is running or the scan has no set for the space.
	 */
	private void clearUnusedAttachments(final Long spaceId, final Set<Long> pageAttachments) {
		Set<Long> unusedAttachmentsSet = crtUnusedAttachmentsMap == null ? null : crtUnusedAttachmentsMap.get(spaceId);
		if(unusedAttachmentsSet != null) {
			unusedAttachmentsSet.removeAll(pageAttachments);
		}
	}

	/**
	 * Saves even when none of the ids were present. A space whose saved entry has no ids is left
	 * untouched, and the space leaves the global list only when its set ends up empty.
	 */
	private void clearUnusedAttachments(final Long spaceId, final Set<Long> pageAttachments,
			final FindUnusedAttachmentsTaskResult result) {
		final Map<Long, Set<Long>> unusedAttachmentsMap = result.getUnusedAttachments();
		Set<Long> unusedAttachmentsSet = unusedAttachmentsMap.get(spaceId);
		if(unusedAttachmentsSet != null) {
			unusedAttachmentsSet.removeAll(pageAttachments);
			saveUnusedAttachmentsResult(result, false, null, null);
			if(unusedAttachmentsSet.size() == 0) {
				updateGlobalResult(result.getResultTime(), null, spaceId);
			}
		}
	}

	/**
	 * Moves the page's unused ids from the old space to the page's current space, first in the
	 * live map and then in the saved entries. Saved ids enter the new space only when its entry
	 * has the same result time; otherwise they are simply dropped from the old space.
	 */
	@Override
	public void movePage(final AbstractPage page, final Long oldSpaceId) {
		final FindUnusedAttachmentsTaskResult oldSpaceResult = loadUnusedAttachmentsResult(oldSpaceId);
		if(oldSpaceResult != null || crtUnusedAttachmentsMap != null && crtUnusedAttachmentsMap.containsKey(oldSpaceId)) {
			final Set<Long> pageAttachments = new HashSet<Long>();
			for(final Attachment attachment : attachmentManager.getLatestVersionsOfAttachments(page)) {
				pageAttachments.add(attachment.getId());
			}
			
			// Transfer the unused attachments in the current task, if required
			Set<Long> oldSpaceUnusedAttachmentsSet = crtUnusedAttachmentsMap == null ? null : crtUnusedAttachmentsMap.get(oldSpaceId);
			if(oldSpaceUnusedAttachmentsSet != null) {
				Set<Long> pageUnusedAttachments = new HashSet<Long>(pageAttachments);
				// Only ids the old space lists as unused move; the page's referenced attachments
				// stay unlisted.
				pageUnusedAttachments.retainAll(oldSpaceUnusedAttachmentsSet);
				if(pageUnusedAttachments.size() > 0) {
					final Long newSpaceId = page.getSpace().getId();
					Set<Long> newSpaceUnusedAttachmentsSet = crtUnusedAttachmentsMap.get(newSpaceId);
					if(newSpaceUnusedAttachmentsSet == null) {
						newSpaceUnusedAttachmentsSet = Collections.synchronizedSet(new HashSet<Long>());
						crtUnusedAttachmentsMap.put(newSpaceId, newSpaceUnusedAttachmentsSet);
					}
					newSpaceUnusedAttachmentsSet.addAll(pageUnusedAttachments);
					oldSpaceUnusedAttachmentsSet.removeAll(pageUnusedAttachments);
				}
			}
			
			// Without a saved entry for the old space, only the live-map transfer happens.
			if(oldSpaceResult == null) {
				return;
			}
			
			// Transfer the unused attachments in the old space.
			final Map<Long, Set<Long>> oldUnusedAttachmentsMap = oldSpaceResult.getUnusedAttachments();
			oldSpaceUnusedAttachmentsSet = oldUnusedAttachmentsMap.get(oldSpaceId);
			if(oldSpaceUnusedAttachmentsSet != null) {
				Set<Long> pageUnusedAttachments = new HashSet<Long>(pageAttachments);
				pageUnusedAttachments.retainAll(oldSpaceUnusedAttachmentsSet);
				if(pageUnusedAttachments.size() > 0) {
					Long globalSpaceIdToAdd = null;
					Long globalSpaceIdToRemove = null;
					final Long newSpaceId = page.getSpace().getId();
					final FindUnusedAttachmentsTaskResult newSpaceResult = loadUnusedAttachmentsResult(newSpaceId);
					if(newSpaceResult != null && newSpaceResult.getResultTime() == oldSpaceResult.getResultTime()) {
						final Map<Long, Set<Long>> newUnusedAttachmentsMap = newSpaceResult.getUnusedAttachments();
						Set<Long> newSpaceUnusedAttachmentsSet = newUnusedAttachmentsMap.get(newSpaceId);
						if(newSpaceUnusedAttachmentsSet == null) {
							newSpaceUnusedAttachmentsSet = new HashSet<Long>();
							newUnusedAttachmentsMap.put(newSpaceId, newSpaceUnusedAttachmentsSet);
						}
						// An empty target set means the space is absent from the global list, so
						// it is added. Example: old space {5, 6}, page owns {6, 7}, target {}
						// gives target {6} and old {5}, and only the target is added globally.
						if(newSpaceUnusedAttachmentsSet.size() == 0) {
							// If there were no attachments on the target space, the new space is
							// added to the global result.
							globalSpaceIdToAdd = newSpaceId;
						}
						newSpaceUnusedAttachmentsSet.addAll(pageUnusedAttachments);
						saveUnusedAttachmentsResult(newSpaceResult, false, null, null);
					}
					oldSpaceUnusedAttachmentsSet.removeAll(pageUnusedAttachments);
					saveUnusedAttachmentsResult(oldSpaceResult, false, null, null);
					if(oldSpaceUnusedAttachmentsSet.size() == 0) {
						globalSpaceIdToRemove = oldSpaceId;
					}
					// One global update covers both the added and the removed space, using the old
					// space's result time.
					updateGlobalResult(oldSpaceResult.getResultTime(), globalSpaceIdToAdd, globalSpaceIdToRemove);
				}
			}
		}
	}

	/**
	 * Edits the global list only when its time equals the given time, so a global entry from
	 * another scan is left as it is. Removal runs before addition, so passing the same id for both
	 * keeps it listed. A missing list stays unwritten when the call only removes.
	 */
	private synchronized void updateGlobalResult(final long resultTime,
			final Long globalSpaceIdToAdd, final Long globalSpaceIdToRemove) {
		if(globalSpaceIdToAdd != null || globalSpaceIdToRemove != null) {
    		FindUnusedAttachmentsGlobalResult globalResult = (FindUnusedAttachmentsGlobalResult)bandanaManager.getValue(
    				ConfluenceBandanaContext.GLOBAL_CONTEXT, UNUSED_ATTACHMENTS_BANDANA_GLOBAL_KEY, false);
            if(globalResult != null && globalResult.getResultTime() == resultTime) {
	            Set<Long> globalSpaceIds = globalResult.getUnusedAttachmentsSpaces() == null ? null :
	            	new HashSet<Long>(Arrays.asList(globalResult.getUnusedAttachmentsSpaces()));
	            if(globalSpaceIdToRemove != null && globalSpaceIds != null && globalSpaceIds.size() > 0) {
		            // If attachments were removed in a space which is listed as containing unused attachments,
					// update the global result list, removing this space from the list.
					globalSpaceIds.remove(globalSpaceIdToRemove);
	            }
				if(globalSpaceIdToAdd != null) {
					if(globalSpaceIds == null) {
						globalSpaceIds = new HashSet<Long>();
					}
					// If attachments were added in a space which is not left empty anymore,
					// update the global result list, adding this space to the list.
					globalSpaceIds.add(globalSpaceIdToAdd);
				}
				if(globalSpaceIds != null) {
					globalResult = new FindUnusedAttachmentsGlobalResult(
							globalSpaceIds.toArray(new Long[globalSpaceIds.size()]), globalResult.getResultTime());
		            bandanaManager.setValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, UNUSED_ATTACHMENTS_BANDANA_GLOBAL_KEY, globalResult);
				}
            }
		}
	}

	/**
	 * The live map always loses the id. The saved entry is skipped once when a delete task marked
	 * the id, and that marker is consumed, so a later event for the same id is handled in full.
	 */
	@Override
	public void removeAttachment(final Attachment attachment) {
		if(crtUnusedAttachmentsMap != null) {
			clearUnusedAttachment(attachment);
		}
		if(skipRemoveEventAttachments.contains(attachment.getId())) {
			skipRemoveEventAttachments.remove(attachment.getId());
		}
		else {
			final FindUnusedAttachmentsTaskResult result = loadUnusedAttachmentsResult(attachment.getSpace().getId());
			if(result != null) {
				clearUnusedAttachment(attachment, result);
			}
		}
	}
	
	/**
	 * Assumes a running scan; every caller checks crtUnusedAttachmentsMap first.
	 */
	private void clearUnusedAttachment(final Attachment attachment) {
		final Set<Long> unusedAttachmentsSet = crtUnusedAttachmentsMap.get(attachment.getSpace().getId());
		if(unusedAttachmentsSet != null) {
			unusedAttachmentsSet.remove(attachment.getId());
		}
	}
	
	/**
	 * Removes the id, saves the loaded space entry, and drops the space from the global list once
	 * its set is empty.
	 */
	private void clearUnusedAttachment(final Attachment attachment, final FindUnusedAttachmentsTaskResult result) {
		final Map<Long, Set<Long>> unusedAttachmentsMap = result.getUnusedAttachments();
		final Set<Long> unusedAttachmentsSet = unusedAttachmentsMap.get(attachment.getSpace().getId());
		if(unusedAttachmentsSet != null) {
			unusedAttachmentsSet.remove(attachment.getId());
			saveUnusedAttachmentsResult(result, false, null, null);
			if(unusedAttachmentsSet.size() == 0) {
				updateGlobalResult(result.getResultTime(), null, attachment.getSpace().getId());
			}
		}
	}

	/**
	 * Same two-stage transfer as movePage for a single id, with both spaces given by the caller
	 * instead of read from the attachment. The transfer happens only where the old space lists the
	 * id.
	 */
	@Override
	public void moveAttachment(final Attachment attachment, final Long oldSpaceId, final Long newSpaceId) {
		final FindUnusedAttachmentsTaskResult oldSpaceResult = loadUnusedAttachmentsResult(oldSpaceId);
		if(oldSpaceResult != null || crtUnusedAttachmentsMap != null && crtUnusedAttachmentsMap.containsKey(oldSpaceId)) {
			final Long attachmentId = attachment.getId();
			
			// Transfer the unused attachment in the current task, if required
			Set<Long> oldSpaceUnusedAttachmentsSet = crtUnusedAttachmentsMap == null ? null : crtUnusedAttachmentsMap.get(oldSpaceId);
			if(oldSpaceUnusedAttachmentsSet != null && oldSpaceUnusedAttachmentsSet.contains(attachmentId)) {
				Set<Long> newSpaceUnusedAttachmentsSet = crtUnusedAttachmentsMap.get(newSpaceId);
				if(newSpaceUnusedAttachmentsSet == null) {
					newSpaceUnusedAttachmentsSet = Collections.synchronizedSet(new HashSet<Long>());
					crtUnusedAttachmentsMap.put(newSpaceId, newSpaceUnusedAttachmentsSet);
				}
				newSpaceUnusedAttachmentsSet.add(attachmentId);
				oldSpaceUnusedAttachmentsSet.remove(attachmentId);
			}
			
			if(oldSpaceResult == null) {
				return;
			}
			
			// Transfer the unused attachment in the old space.
			final Map<Long, Set<Long>> oldUnusedAttachmentsMap = oldSpaceResult.getUnusedAttachments();
			oldSpaceUnusedAttachmentsSet = oldUnusedAttachmentsMap.get(oldSpaceId);
			if(oldSpaceUnusedAttachmentsSet != null && oldSpaceUnusedAttachmentsSet.contains(attachmentId)) {
				Long globalSpaceIdToAdd = null;
				Long globalSpaceIdToRemove = null;
				final FindUnusedAttachmentsTaskResult newSpaceResult = loadUnusedAttachmentsResult(newSpaceId);
				if(newSpaceResult != null && newSpaceResult.getResultTime() == oldSpaceResult.getResultTime()) {
					final Map<Long, Set<Long>> newUnusedAttachmentsMap = newSpaceResult.getUnusedAttachments();
					Set<Long> newSpaceUnusedAttachmentsSet = newUnusedAttachmentsMap.get(newSpaceId);
					if(newSpaceUnusedAttachmentsSet == null) {
						newSpaceUnusedAttachmentsSet = new HashSet<Long>();
						newUnusedAttachmentsMap.put(newSpaceId, newSpaceUnusedAttachmentsSet);
					}
					if(newSpaceUnusedAttachmentsSet.size() == 0) {
						// If there were no attachments on the target space, the new space is
						// added to the global result.
						globalSpaceIdToAdd = newSpaceId;
					}
					newSpaceUnusedAttachmentsSet.add(attachmentId);
					saveUnusedAttachmentsResult(newSpaceResult, false, null, null);
				}
				oldSpaceUnusedAttachmentsSet.remove(attachmentId);
				saveUnusedAttachmentsResult(oldSpaceResult, false, null, null);
				if(oldSpaceUnusedAttachmentsSet.size() == 0) {
					globalSpaceIdToRemove = oldSpaceId;
				}
				updateGlobalResult(oldSpaceResult.getResultTime(), globalSpaceIdToAdd, globalSpaceIdToRemove);
			}
		}
	}

	/**
	 * Acts only when exclusion patterns are set and the attachment's current filename matches one
	 * of them, which makes the predicate return false. It then removes the id from the live map,
	 * and from the saved entry when that entry matches the global time.
	 */
	@Override
	public void renameAttachment(final Attachment attachment, final String newFileName) {
		final FindUnusedAttachmentsTaskResult result = loadUnusedAttachmentsResult(attachment.getSpace().getId());
		if(result != null || crtUnusedAttachmentsMap != null && crtUnusedAttachmentsMap.containsKey(attachment.getSpace().getId())) {
			final UnusedAttachmentsConfig config = UnusedAttachmentsConfig.getInstance(pluginSettingsFactory);
			Predicate<Attachment> filtersExcludeAttachmentPatternsFilter = null;
			String filtersExcludePatterns = config.getFiltersExcludeAttachmentPatterns();
			if(filtersExcludePatterns != null && filtersExcludePatterns.trim().length() > 0) {
				filtersExcludeAttachmentPatternsFilter = attachmentFilenameFilter(filtersExcludePatterns);
				if(!filtersExcludeAttachmentPatternsFilter.test(attachment)) {
					// If the case when the attachment filename is now excluded by the filter,
					// remove the attachment.
					if(crtUnusedAttachmentsMap != null) {
						// If the current task is active, remove the attachment.
						final Set<Long> unusedAttachmentsSet = crtUnusedAttachmentsMap.get(attachment.getSpace().getId());
						if(unusedAttachmentsSet != null) {
							unusedAttachmentsSet.remove(attachment.getId());
						}
					}
					
		    		final FindUnusedAttachmentsGlobalResult globalResult = (FindUnusedAttachmentsGlobalResult)bandanaManager.getValue(
		    				ConfluenceBandanaContext.GLOBAL_CONTEXT, UNUSED_ATTACHMENTS_BANDANA_GLOBAL_KEY, false);
		            if(result != null && globalResult != null && globalResult.getResultTime() == result.getResultTime()) {
			            // If the global result is active, remove the attachment.
		    			clearUnusedAttachment(attachment, result);
		            }
				}
			}
		}
	}
	
	/**
	 * Only flags the task. The scan notices at its next per-hit check, and the save loop at its
	 * next per-space check.
	 */
	@Override
	public void cancelFindUnusedAttachments() {
		final FindUnusedAttachmentsTask task = getFindTask();
		if(task != null && !task.isComplete()) {
			task.cancel();
		}
	}
	
	/**
	 * Deletes the saved unused ids, narrowed to the attachments that the filtered search returns.
	 * When there is no saved result or no search result, no task starts, yet the response still
	 * reports accepted.
	 */
	@Override
	public LongTaskResponse deleteUnusedAttachments(final User user, final boolean notifyWatchers,
			final UnusedAttachmentsFilterAndSortData filterAndSortData, final String spaceKey, final Long pageId) {
		final LongTaskResponse response = new LongTaskResponse();
		final UnusedAttachmentsStatus status = getStatus(spaceKey, pageId);
		if(status != null && status.inProgress) {
			response.accepted = false;
		}
		else {
			// Loaded by the filter's space key, which can differ from the spaceKey that keys the
			// delete task.
			final FindUnusedAttachmentsTaskResult result = loadUnusedAttachmentsResult(filterAndSortData.getSpaceKey());
			Set<Long> filteredAndSortedAttachmentIds;
			if(result != null
					&& (filteredAndSortedAttachmentIds = getFilteredAndSortedAttachmentIds(filterAndSortData)) != null) {
				final Map<Long, Set<Long>> unusedAttachmentsMap = result.getUnusedAttachments();
				if(unusedAttachmentsMap != null) {
					for(Set<Long> unusedAttachmentsSet : unusedAttachmentsMap.values()) {
						if(unusedAttachmentsSet != null) {
							// The loaded sets are trimmed in place, so any id the search did not
							// return is not deleted.
							unusedAttachmentsSet.retainAll(filteredAndSortedAttachmentIds);
						}
					}
				}
				deleteUnusedAttachments(user, notifyWatchers, unusedAttachmentsMap, spaceKey, pageId);
			}
			response.accepted = true;
		}
		return response;
	}
	
	/**
	 * Groups the given ids by each attachment's current space, skipping ids with no attachment. A
	 * null collection becomes a null map, which the task body method ignores.
	 */
	@Override
	public LongTaskResponse deleteUnusedAttachments(final User user, final boolean notifyWatchers,
			final Collection<Long> attachments, final String spaceKey, final Long pageId) {
		final LongTaskResponse response = new LongTaskResponse();
		final UnusedAttachmentsStatus status = getStatus(spaceKey, pageId);
		if(status != null && status.inProgress) {
			response.accepted = false;
		}
		else {
			Map<Long, Set<Long>> unusedAttachmentsMap = null;
			if(attachments != null) {
				unusedAttachmentsMap = new HashMap<Long, Set<Long>>();
				for(Long attachmentId : attachments) {
					Attachment attachment = attachmentManager.getAttachment(attachmentId);
					if(attachment != null) {
						Long spaceId = attachment.getSpace().getId();
						Set<Long> unusedAttachmentsSet = unusedAttachmentsMap.get(spaceId);
						if(unusedAttachmentsSet == null) {
							unusedAttachmentsSet = new HashSet<Long>();
							unusedAttachmentsMap.put(spaceId, unusedAttachmentsSet);
						}
						unusedAttachmentsSet.add(attachmentId);
					}
				}
			}
			deleteUnusedAttachments(user, notifyWatchers, unusedAttachmentsMap, spaceKey, pageId);
			response.accepted = true;
		}
		return response;
	}
	
	/**
	 * Starts a delete only if no task under the same key is running; otherwise the request is
	 * dropped without notice. A finished task under the key is untracked first.
	 */
	private void deleteUnusedAttachments(final User user, final boolean notifyWatchers,
			final Map<Long, Set<Long>> unusedAttachmentsMap, final String spaceKey, final Long pageId) {
        
		DeleteUnusedAttachmentsTask task = getDeleteTask(spaceKey, pageId);
		
		if(task == null || task.isComplete() || task.isCancelled()) {
			if(task != null) {
				taskManager.stopTrackingLongRunningTask(task.getTaskId());
			}
			// Restricts deletion to this space's id. An unknown key, or no key, gives null, which
			// lets the task touch every space.
			final Space space = spaceKey == null ? null : spaceManager.getSpace(spaceKey);
			task = new DeleteUnusedAttachmentsTask(transactionTemplate, this, notifyWatchers,
					space == null ? null : space.getId(), unusedAttachmentsMap);
			task.setTaskId(taskManager.startLongRunningTask(user, task));
			UnusedAttachmentsLongRunningTaskKey deleteTaskKey = new UnusedAttachmentsLongRunningTaskKey(user, task.getTaskId());
			// A later delete under the same key replaces this entry. Admin deletes also become the
			// last admin task, which hides the find status from getStatus(null, null).
			deleteTaskKeyMap.put(pageId == null ? spaceKey : pageId.toString(), deleteTaskKey);
			if(spaceKey == null && pageId == null) {
				lastAdminTaskKey = deleteTaskKey;
			}
		}
	}

	/**
	 * Counts every id for the total, then handles one space at a time. It loads that space's saved
	 * entry, trashes each attachment that still exists, removes the id from the entry, and saves
	 * once per space. Spaces outside adminSpaceId, or with a null set, are skipped.
	 */
	@Override
	public void deleteUnusedAttachments(final DeleteUnusedAttachmentsTask task, final ProgressMeter progress,
			final boolean notifyWatchers, final Long adminSpaceId, final Map<Long, Set<Long>> unusedAttachmentsMap) {
		if(unusedAttachmentsMap != null) {
			try {
				progress.setCurrentCount(0);
			    int total = 0;
				for(Set<Long> unusedAttachmentsSet : unusedAttachmentsMap.values()) {
					total += unusedAttachmentsSet == null ? 0 : unusedAttachmentsSet.size();
				}
			    progress.setTotalObjects(total);
				for(Long uaSpaceId : unusedAttachmentsMap.keySet()) {
					if(task.isCancelled()) {
	        			progress.setPercentage(100);
	        			progress.setCompletedSuccessfully(false);
		        		break;
					}
					// Grouped as (a space is set and this is another space) or this space has no
					// ids.
					if(adminSpaceId != null && !adminSpaceId.equals(uaSpaceId) || unusedAttachmentsMap.get(uaSpaceId) == null) {
						continue;
					}
					Set<Long> attachmentIds = unusedAttachmentsMap.get(uaSpaceId);
					final Space uaSpace = spaceManager.getSpace(uaSpaceId);
					final FindUnusedAttachmentsTaskResult result = loadUnusedAttachmentsResult(uaSpace.getKey());
					final Set<Long> unusedAttachmentsSet = result == null ? null : result.getUnusedAttachments().get(uaSpaceId);
					for(Long attachmentId : attachmentIds) {
						// A cancel here only leaves the current space. Its entry is still saved
						// below before the outer check stops the loop.
						if(task.isCancelled()) {
		        			progress.setPercentage(100);
		        			progress.setCompletedSuccessfully(false);
			        		break;
						}
						Attachment attachment = attachmentManager.getAttachment(attachmentId);
						// With a space restriction, an attachment that has since moved to another
						// space is left alone.
						if(attachment != null && (adminSpaceId == null || adminSpaceId.equals(attachment.getSpace().getId()))) {
							// Marked before trashing, so removeAttachment, when called for this
							// id, leaves the saved entry to this loop.
							skipRemoveEventAttachments.add(attachmentId);
							if(unusedAttachmentsSet != null) {
								unusedAttachmentsSet.remove(attachmentId);
							}
							// With notifyWatchers the attachment manager trashes the attachment;
							// otherwise trash below does it directly and publishes its own trashed
							// event.
							if(notifyWatchers) {
								attachmentManager.trash(attachment);
							}
							else {
								trash(attachment);
							}
						}
						// Reporting an increased number of attachments (the total might be different at the end)
						// might be confusing to the user. So we increment the progress meter only in this case.
			            if(progress.getTotal() > progress.getCurrentCount() + 1) {
				            progress.setCurrentCount(progress.getCurrentCount() + 1);
				            progress.setStatus(null);
			            }
					}
					if(result != null) {
						saveUnusedAttachmentsResult(result, false, null, null);
						if(unusedAttachmentsSet != null && unusedAttachmentsSet.size() == 0) {
							updateGlobalResult(result.getResultTime(), null, uaSpaceId);
						}
					}
				}

				progress.setPercentage(100);
				progress.setCompletedSuccessfully(true);
	    	} catch(Exception e) {
	    		if(log.isErrorEnabled()) {
	    			log.error("Unused attachments deletion failed.", e);
	    		}
				progress.setPercentage(100);
				progress.setCompletedSuccessfully(false);
	    	}
		}
	}
	
	/**
	 * Trashes the attachment, unindexes every version together with its dependents, then publishes
	 * a trashed event carrying the current thread's user.
	 */
	public void trash(final Attachment attachment) {
		attachment.trash();
	    attachmentManager.getAllVersions(attachment).forEach(indexer::unIndexIncludingDependents);
        eventManager.publishEvent(new AttachmentTrashedEvent(this, attachment, AuthenticatedUserThreadLocal.get(), true));
	}

	/**
	 * Uses the same key rule as getDeleteTask. A finished task is left as it is.
	 */
	@Override
	public void cancelDeleteAttachments(final String spaceKey, final Long pageId) {
		DeleteUnusedAttachmentsTask task = getDeleteTask(spaceKey, pageId);
        if(task != null && !task.isComplete()) {
        	task.cancel();
        }
	}

	/**
	 * Returns null without a saved result; otherwise it returns an insertion-ordered set in search
	 * order. Only spaces whose saved set is non-empty are searched. Ids are not intersected with
	 * the saved sets here; deleteUnusedAttachments does that.
	 */
	@Override
	public Set<Long> getFilteredAndSortedAttachmentIds(final UnusedAttachmentsFilterAndSortData filterAndSortData) {
		Set<Long> filteredAndSortedAttachmentIds = null;
		final FindUnusedAttachmentsTaskResult result = loadUnusedAttachmentsResult(filterAndSortData.getSpaceKey());
		if(result == null) {
			return null;
		}
		filteredAndSortedAttachmentIds = new LinkedHashSet<Long>();
		Set<String> filterSpaces = new HashSet<String>();
		if(filterAndSortData.getSpaceKey() == null || filterAndSortData.getSpaceKey().trim().length() == 0) {
			for(Long spaceId : result.getUnusedAttachments().keySet()) {
            	final Space space = spaceManager.getSpace(spaceId);
				if(space != null) {
					final Set<Long> unusedAttachmentsSet = result.getUnusedAttachments().get(space.getId());
					if(unusedAttachmentsSet != null && unusedAttachmentsSet.size() > 0) {
						filterSpaces.add(space.getKey());
					}
				}
			}
		}
		else {
			final Space selectedSpace = spaceManager.getSpace(filterAndSortData.getSpaceKey());
			if(selectedSpace != null) {
				final Set<Long> unusedAttachmentsSet = result.getUnusedAttachments().get(selectedSpace.getId());
				if(unusedAttachmentsSet != null && unusedAttachmentsSet.size() > 0) {
					filterSpaces.add(selectedSpace.getKey());
				}
			}
		}
		// With no listed space, the empty set is returned without searching.
		if(filterSpaces.size() > 0) {
			try {
				SearchQuery baseQuery = BooleanQuery.andQuery(
						new ContentTypeQuery(ContentTypeEnum.ATTACHMENT),
	            		new InSpaceQuery(filterSpaces));
				SearchQuery query = baseQuery;
				if(filterAndSortData.getFilterText() != null && filterAndSortData.getFilterText().trim().length() > 0) {
					// The text is matched as typed or as a prefix on filename, title and comment.
					// For example, logo becomes logo OR logo*.
					query = BooleanQuery.andQuery(
			        		query,
			        		new MultiTextFieldQuery(filterAndSortData.getFilterText() + " OR " + filterAndSortData.getFilterText() + "*",
			        				new HashSet<String>(Arrays.asList("filename", "title", "comment")), BooleanOperator.OR));
				}
				// Filename and creation date sort ascending unless the order is desc. File size
				// sorts descending unless the order is asc. Any other sort key keeps the search's
				// default order.
				SearchSort sort = null;
				if("filename".equals(filterAndSortData.getSortBy())) {
					if("desc".equals(filterAndSortData.getSortOrder())) {
						sort = FilenameSort.DESCENDING;
					}
					else {
						sort = FilenameSort.ASCENDING;
					}
				}
				else if("filesize".equals(filterAndSortData.getSortBy())) {
					if("asc".equals(filterAndSortData.getSortOrder())) {
						sort = FilesizeSort.ASCENDING;
					}
					else {
						sort = FilesizeSort.DESCENDING;
					}
				}
				else if("creationdate".equals(filterAndSortData.getSortBy())) {
					if("desc".equals(filterAndSortData.getSortOrder())) {
						sort = CreatedSort.DESCENDING;
					}
					else {
						sort = CreatedSort.ASCENDING;
					}
				}
				SearchFilter securityFilter = null;
	            final int maxResults = 500;
	            int startIndex = 0;
	            boolean hasMore = true;
				// Pages through the results 500 at a time with the same stop rule as the scan.
				while(hasMore) {
					final ContentSearch search = new ContentSearch(query, sort, securityFilter, startIndex, maxResults);
					SearchResults searchResults = null;
					try {
						searchResults = searchManager.search(search);
					} catch (final InvalidSearchException e) {
						searchResults = LuceneSearchResults.EMPTY_RESULTS;
					}
		            hasMore = searchResults.getUnfilteredResultsCount() > startIndex + maxResults;
		            startIndex += maxResults;
					final List<SearchResult> allSearchResults = searchResults.getAll();
		            for(final SearchResult searchResult : allSearchResults) {
						final Handle handle = searchResult.getHandle();
						if(handle instanceof HibernateHandle) {
							long attachmentId = ((HibernateHandle)handle).getId();
							filteredAndSortedAttachmentIds.add(attachmentId);
						}
					}
				}
	    	} catch(Exception e) {
	    		if(log.isErrorEnabled()) {
	    			log.error("Attachments search failed.", e);
	    		}
	    	}
		}

		return filteredAndSortedAttachmentIds;
	}
	
	/**
	 * A page id takes precedence over the space key; with neither, the admin task stored under
	 * null is returned.
	 */
	public DeleteUnusedAttachmentsTask getDeleteTask(final String spaceKey, final Long pageId) {
		final UnusedAttachmentsLongRunningTaskKey deleteTaskKey = deleteTaskKeyMap.get(pageId == null ? spaceKey : pageId.toString());
		return deleteTaskKey == null ? null : (DeleteUnusedAttachmentsTask)taskManager.getLongRunningTask(
				deleteTaskKey.getUser(), deleteTaskKey.getTaskId());
	}

	/**
	 * Re-reads one changed entity, and its earlier page or blog versions unless history is
	 * ignored, collecting referenced ids per space. Unlike the scan, every body reaches the
	 * visitors without the toProcessXhtml check. A parse failure keeps what was gathered, and
	 * those ids then leave the live map and the saved entries.
	 */
	@Override
	public void processContent(ContentEntityObject contentEntity) {
		final UnusedAttachmentsConfig config = UnusedAttachmentsConfig.getInstance(pluginSettingsFactory);
		
		Map<Long, Set<Long>> attachmentsRefsMap = new HashMap<Long, Set<Long>>();
		List<XhtmlVisitor> visitors = new ArrayList<XhtmlVisitor>();
		visitors.add(new ContentEventAttachmentXhtmlVisitor(config, spaceManager, pageManager, attachmentManager,
				thumbnailManager, attachmentsRefsMap));

		try {
			for(;;) {
				final String content = contentEntity.getEntity().getBodyAsString();
				xhtmlContent.handleXhtmlElements(content, new DefaultConversionContext(
						contentEntity.toPageContext()), visitors);
				if(config.isIgnoreHistory() 
						|| !(contentEntity.getTypeEnum() == ContentTypeEnum.PAGE 
								|| contentEntity.getTypeEnum() == ContentTypeEnum.BLOG)) {
					break;
				}
				if((contentEntity = pageManager.getPreviousVersion(contentEntity)) == null) {
					break;
				}
			}
		} catch (XhtmlException e) {
			if(log.isErrorEnabled()) {
				log.error("Attachment reference lookup in content entity body failed.", e);
			}
		}
		
		for(Long spaceId : attachmentsRefsMap.keySet()) {
			FindUnusedAttachmentsTaskResult result = loadUnusedAttachmentsResult(spaceId);
			// Spaces neither saved nor in the live scan are skipped.
			if(result != null || crtUnusedAttachmentsMap != null && crtUnusedAttachmentsMap.containsKey(spaceId)) {
				Set<Long> attachmentsRefsSet = attachmentsRefsMap.get(spaceId);
				Set<Long> unusedAttachmentsSet = crtUnusedAttachmentsMap == null ? null : crtUnusedAttachmentsMap.get(spaceId);
				if(unusedAttachmentsSet != null) {
					// A -1 in a space's reference set removes the whole space from the live map,
					// as clearUnusedAttachments(space) does.
					if(attachmentsRefsSet.contains(-1L)) {
						crtUnusedAttachmentsMap.remove(spaceId);
					}
					else {
						unusedAttachmentsSet.removeAll(attachmentsRefsSet);
					}
				}
				if(result == null) {
					continue;
				}
				Map<Long, Set<Long>> unusedAttachmentsMap = result.getUnusedAttachments();
				unusedAttachmentsSet = unusedAttachmentsMap.get(spaceId);
				if(unusedAttachmentsSet != null) {
					// With -1, the saved space entry is emptied and saved, as when the space is
					// cleared.
					if(attachmentsRefsSet.contains(-1L)) {
						unusedAttachmentsSet.clear();
					}
					else {
						unusedAttachmentsSet.removeAll(attachmentsRefsSet);
					}
					saveUnusedAttachmentsResult(result, false, null, null);
					// Once the saved set is empty, the space leaves the global list under this
					// entry's time.
					if(unusedAttachmentsSet.size() == 0) {
						updateGlobalResult(result.getResultTime(), null, spaceId);
					}
				}
			}
		}
	}

	/**
	 * When the added label is an excluded page label, the page's latest attachments leave the live
	 * map. They also leave the saved space entry when that entry's time equals the global time.
	 */
	@Override
	public void addPageLabel(final AbstractPage page, final String label) {
		final FindUnusedAttachmentsTaskResult result = loadUnusedAttachmentsResult(page.getSpace().getId());
		// If no current task is active, removed the attachments only if there is a
		// saved result for this page space.
		if(result != null || crtUnusedAttachmentsMap != null && crtUnusedAttachmentsMap.containsKey(page.getSpace().getId())) {
            final UnusedAttachmentsConfig config = UnusedAttachmentsConfig.getInstance(pluginSettingsFactory);
            final Set<String> filtersExcludePageLabels = UnusedAttachmentsUtil.getLabels(config.getFiltersExcludePageLabels());
            if(filtersExcludePageLabels != null && filtersExcludePageLabels.contains(label)) {
            	// If the page label is now excluded by filter, remove all attachments in the page.
    			final Set<Long> pageAttachments = new HashSet<Long>();
    			for(final Attachment attachment : attachmentManager.getLatestVersionsOfAttachments(page)) {
    				pageAttachments.add(attachment.getId());
    			}
    			if(crtUnusedAttachmentsMap != null) {
    				// If the current task is active, remove all attachments in this page.
    				clearUnusedAttachments(page.getSpace().getId(), pageAttachments);
    			}
    			
	    		final FindUnusedAttachmentsGlobalResult globalResult = (FindUnusedAttachmentsGlobalResult)bandanaManager.getValue(
	    				ConfluenceBandanaContext.GLOBAL_CONTEXT, UNUSED_ATTACHMENTS_BANDANA_GLOBAL_KEY, false);
	            if(result != null && globalResult != null && globalResult.getResultTime() == result.getResultTime()) {
		            // If the global result is active, remove all attachments in this page,
	    			clearUnusedAttachments(page.getSpace().getId(), pageAttachments, result);
	            }
            }
		}
	}

	/**
	 * When the added label is an excluded attachment label, the id leaves the live map. It also
	 * leaves the saved entry when that entry's time equals the global time.
	 */
	@Override
	public void addAttachmentLabel(final Attachment attachment, final String label) {
		final FindUnusedAttachmentsTaskResult result = loadUnusedAttachmentsResult(attachment.getSpace().getId());
		// If no current task is active, removed the attachments only if there is a
		// saved result for this attachment space.
		if(result != null || crtUnusedAttachmentsMap != null && crtUnusedAttachmentsMap.containsKey(attachment.getSpace().getId())) {
            final UnusedAttachmentsConfig config = UnusedAttachmentsConfig.getInstance(pluginSettingsFactory);
            final Set<String> filtersExcludeAttachmentLabels = UnusedAttachmentsUtil.getLabels(config.getFiltersExcludeAttachmentLabels());
            if(filtersExcludeAttachmentLabels != null && filtersExcludeAttachmentLabels.contains(label)) {
            	// If the attachment label is now excluded by filter, remove the attachment.
    			if(crtUnusedAttachmentsMap != null) {
    				// If the current task is active, remove the attachment.
    				clearUnusedAttachment(attachment);
    			}
    			
	    		final FindUnusedAttachmentsGlobalResult globalResult = (FindUnusedAttachmentsGlobalResult)bandanaManager.getValue(
	    				ConfluenceBandanaContext.GLOBAL_CONTEXT, UNUSED_ATTACHMENTS_BANDANA_GLOBAL_KEY, false);
	            if(result != null && globalResult != null && globalResult.getResultTime() == result.getResultTime()) {
		            // If the global result is active, remove the attachment.
	    			clearUnusedAttachment(attachment, result);
	            }
            }
		}
	}
}
