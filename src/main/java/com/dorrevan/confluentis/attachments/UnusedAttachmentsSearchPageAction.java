/*
 * Serves a Confluence page that lists unused attachments for a space or for one page, with
 * filtering, sorting and pagination. execute first merges request parameters with filter settings
 * kept in the HTTP session, then resolves the page and space, decides whether the user may delete,
 * and loads a stored search result from UnusedAttachmentsManager. It keeps the attachment ids the
 * user may see, or those on the chosen page, and intersects them with the manager's filtered and
 * sorted ids. processFormData then fills in the license message, progress state, space choices and
 * the rows of the requested page. The view reads everything through getFormData, and formData
 * stays null until execute has run.
 */
package com.dorrevan.confluentis.attachments;

import com.dorrevan.confluentis.attachments.data.AttachmentData;
import com.dorrevan.confluentis.attachments.data.SpaceData;
import com.dorrevan.confluentis.attachments.data.UnusedAttachmentsFilterAndSortData;
import com.dorrevan.confluentis.attachments.data.UnusedAttachmentsFormData;
import com.dorrevan.confluentis.attachments.data.UnusedAttachmentsListData;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.actions.AbstractPageAwareAction;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.confluence.util.breadcrumbs.spaceia.ContentDetailAction;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.opensymphony.webwork.ServletActionContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Allows to view unused attachments of a confluence space or page.
 * 
 */
public class UnusedAttachmentsSearchPageAction extends AbstractPageAwareAction implements ContentDetailAction {

	private static final long serialVersionUID = 1L;

	/**
	 * Names of the scope parameters; their values also persist in the session map, so a later
	 * request without them keeps the previous scope.
	 */
	public static final String REQUEST_PARAMETER_SPACE_KEY = "spaceKey";
	public static final String REQUEST_PARAMETER_PAGE_ID = "pageId";
	
	public static final String REQUEST_PARAMETER_FILTER_TEXT = "filterText";
	public static final String REQUEST_PARAMETER_SORT_BY = "sortBy";
	public static final String REQUEST_PARAMETER_SORT_ORDER = "sortOrder";
	public static final String REQUEST_PARAMETER_ROWS_PER_PAGE = "rowsPerPage";
	public static final int DEFAULT_ROWS_PER_PAGE = 20;
	public static final String REQUEST_PARAMETER_PAGE_INDEX = "pageIndex";
	/**
	 * Session key holding the plain map produced by UnusedAttachmentsFilterAndSortData.getValues,
	 * read back through getInstance.
	 */
	public static final String SESSION_ATTRIBUTE_FILTER_AND_SORT_DATA = "confluentis.attachments.filter.sort.data";
	
	/**
	 * Message keys, not text; processFormData stores one of them in formData for the view to
	 * resolve.
	 */
	public static final String LICENSE_MESSAGE_KEY_NO_LICENSE = "com.dorrevan.confluentis.attachments.message.no.license";
	public static final String LICENSE_MESSAGE_KEY_INVALID_LICENSE = "com.dorrevan.confluentis.attachments.message.invalid.license";

	private final UserManager salUserManager;
	private final SpaceManager spaceManager;
	private final PageManager pageManager;
	private final AttachmentManager attachmentManager;
	private final UnusedAttachmentsManager unusedAttachmentsManager;
	private final PluginLicenseManager licenseManager;

	private final GeneralUtil generalUtil = new GeneralUtil();

	/**
	 * Replaced by a new instance on every execute call.
	 */
	private UnusedAttachmentsFormData formData;

	/**
	 * Constructor
	 * 
	 * @param salUserManager
	 *            deploys UserManager interface.
	 * @param spaceManager
	 *            deploys SpaceManager interface.
	 * @param pageManager
	 *            deploys PageManager interface.
	 * @param attachmentManager
	 *            deploys AttachmentManager interface.
	 * @param unusedAttachmentsManager
	 *            deploys UnusedAttachmentsManager interface.
	 * @param licenseManager
	 *            deploys PluginLicenseManager interface.
	 */
	public UnusedAttachmentsSearchPageAction(
			UserManager salUserManager, SpaceManager spaceManager, PageManager pageManager,
			AttachmentManager attachmentManager, UnusedAttachmentsManager unusedAttachmentsManager,
			PluginLicenseManager licenseManager) {
		this.salUserManager = salUserManager;
		this.spaceManager = spaceManager;
		this.pageManager = pageManager;
		this.attachmentManager = attachmentManager;
		this.unusedAttachmentsManager = unusedAttachmentsManager;
		this.licenseManager = licenseManager;
	}

	/**
	 * @return generic utilities
	 */
	public GeneralUtil getGeneralUtil() {
		return generalUtil;
	}

	/**
	 * @return form data
	 */
	public UnusedAttachmentsFormData getFormData() {
		return formData;
	}

	/**
	 * Checks permission to view the page.
	 */
	@Override
	public boolean isPermitted() {
		// Requires VIEW on the action's page; isPageRequired returns true, so a page is expected
		// here.
		return permissionManager.hasPermission(getAuthenticatedUser(), Permission.VIEW, getPage());
	}

	/**
	 * Shows the unused attachments search page
	 */
	@Override
	public String execute() throws Exception {
		// Get the request
		HttpServletRequest request = ServletActionContext.getRequest();
		
		// Create the form data
		formData = new UnusedAttachmentsFormData();
		
		// Get the filter and sort data
		UnusedAttachmentsFilterAndSortData filterAndSortData = getFilterAndSortData(request);
		// The space key and page id are copied before the page lookup below may change the key, so
		// the form keeps the requested values.
		formData.setFilterAndSortData(filterAndSortData);
		formData.setSpaceKey(filterAndSortData.getSpaceKey());
		formData.setPageId(filterAndSortData.getPageId());

		UnusedAttachmentsListData listData = null;

		Space space = null;
		AbstractPage page = null;
		
		String strPageId = filterAndSortData.getPageId();
		// Long.valueOf throws NumberFormatException on a non-numeric id, whether it came from the
		// request or from the session.
		Long pageId = strPageId == null ? null : Long.valueOf(strPageId);
		if (pageId != null) {
			ContentEntityObject contentEntity = pageManager.getById(pageId);
			// getById can return content that is not a page; that case counts as no page, and the
			// space key decides the scope.
			page = contentEntity instanceof AbstractPage ? (AbstractPage) contentEntity : null;
		}
		
		String spaceKey = filterAndSortData.getSpaceKey();
		
		if (page == null) {
			// A blank or whitespace-only key becomes null, and that null is what goes to
			// loadUnusedAttachmentsResult.
			spaceKey = spaceKey == null || spaceKey.trim().length() == 0 ? null : spaceKey;
			space = spaceKey == null ? null : spaceManager.getSpace(spaceKey);
		}
		else {
			// When a page resolved, its space overrides any requested key, so page and space
			// always agree.
			space = page.getSpace();
			spaceKey = space.getKey();
		}
		// This corrected key reaches getFilteredAndSortedAttachmentIds, but the session copy was
		// stored earlier with the uncorrected key.
		filterAndSortData.setSpaceKey(spaceKey);
		
		ConfluenceUser user = getAuthenticatedUser();
		
		// Determine if user has attachment deletion permission
		boolean canDelete = false;
		// Anonymous users never get delete rights; otherwise a SAL admin, or a user with
		// REMOVEATTACHMENT on the resolved space, does.
		if (user != null && (salUserManager.isAdmin(user.getName()) || (space != null &&
			spacePermissionManager.hasPermission("REMOVEATTACHMENT", space, user)))) {
			canDelete = true;
		}
		formData.setCanDelete(canDelete);

		FindUnusedAttachmentsTaskResult result = unusedAttachmentsManager.loadUnusedAttachmentsResult(spaceKey);
		if (result != null) {
			listData = new UnusedAttachmentsListData();

			Set<Long> spaces = new HashSet<Long>();
			Set<Long> allUnusedAttachments = new HashSet<Long>();
			// The result maps space ids to sets of unused attachment ids; null or empty sets are
			// skipped.
			for (Map.Entry<Long, Set<Long>> entry : result.getUnusedAttachments().entrySet()) {
				Set<Long> attachmentIds = entry.getValue();
				if (attachmentIds != null && attachmentIds.size() > 0) {
					if (page == null) {
						boolean visibleAttachmentFound = false;
						for (Long attachmentId : attachmentIds) {
							Attachment attachment = attachmentManager.getAttachment(attachmentId);
							// Ids whose lookup returns null are kept as well; processFormData
							// drops them when it builds rows.
							if (attachment == null || permissionManager.hasPermission(user, Permission.VIEW, attachment)) {
								allUnusedAttachments.add(attachmentId);
								visibleAttachmentFound = true;
							}
						}
						
						// A space is offered only if at least one of its attachments was kept.
						if (visibleAttachmentFound) {
							spaces.add(entry.getKey());
						}
					}
					else {
						boolean pageAttachmentFound = false;
						for (Long attachmentId : attachmentIds) {
							Attachment attachment = attachmentManager.getAttachment(attachmentId);
							// In page scope only attachments whose container is this page are
							// kept, with no per-attachment permission check here; rows are
							// permission-checked later.
							if (attachment != null && attachment.getContainer().getId() == page.getId()) {
								allUnusedAttachments.add(attachmentId);
								pageAttachmentFound = true;
							}
						}
						
						if (pageAttachmentFound) {
							spaces.add(entry.getKey());
						}
					}
				}
			}
			listData.setSpaces(spaces);
			
			Set<Long> filteredAndSortedAttachmentIds = unusedAttachmentsManager.getFilteredAndSortedAttachmentIds(filterAndSortData);
			// retainAll mutates the manager's returned set in place, leaving only filtered ids
			// that survived the visibility or page checks above.
			filteredAndSortedAttachmentIds.retainAll(allUnusedAttachments);
			listData.setAttachments(filteredAndSortedAttachmentIds);
			listData.setResultTime(result.getResultTime());
			
			UnusedAttachmentsListData globalListData = unusedAttachmentsManager.loadUnusedAttachmentsSpacesOnly();
			// The result counts as latest when its time equals that of the global spaces-only
			// result.
			if (globalListData != null && globalListData.getResultTime() == result.getResultTime()) {
				formData.setLatestResult(true);
			}			
			// The total counts all kept ids before text filtering; the filtered count is set later
			// in processFormData.
			formData.setTotalAttachmentsCount(allUnusedAttachments.size());
		}
		
		String pageIndexParam = request.getParameter(REQUEST_PARAMETER_PAGE_INDEX);
		// Defaults to 1 when absent or empty; a non-numeric value makes Integer.valueOf throw.
		int pageIndex = pageIndexParam == null || pageIndexParam.length() == 0 ? 1 : Integer.valueOf(pageIndexParam);
		formData.setPageIndex(pageIndex);
		
		processFormData(formData, listData);
		
		return SUCCESS;
	}
	
	/**
	 * Each field takes the request parameter if present, otherwise the session value, otherwise
	 * null. An empty parameter counts as present and overrides the session. For example, request
	 * sortBy=size with no filterText and a session filterText of pdf gives sortBy size and
	 * filterText pdf. The merged result is written back to the session before it is returned.
	 */
	public static UnusedAttachmentsFilterAndSortData getFilterAndSortData(HttpServletRequest request) throws Exception {
		UnusedAttachmentsFilterAndSortData newFilterAndSortData = new UnusedAttachmentsFilterAndSortData();
		// getInstance may return null, for example before any search was stored, so each field
		// below checks for it.
		UnusedAttachmentsFilterAndSortData sessionFilterAndSortData = UnusedAttachmentsFilterAndSortData.getInstance(
				(Map)request.getSession().getAttribute(SESSION_ATTRIBUTE_FILTER_AND_SORT_DATA));

		String spaceKey = request.getParameter(REQUEST_PARAMETER_SPACE_KEY);
		newFilterAndSortData.setSpaceKey(spaceKey == null ? (sessionFilterAndSortData == null ? null : sessionFilterAndSortData.getSpaceKey()) :
			spaceKey);
		
		String pageId = request.getParameter(REQUEST_PARAMETER_PAGE_ID);
		newFilterAndSortData.setPageId(pageId == null ? (sessionFilterAndSortData == null ? null : sessionFilterAndSortData.getPageId()) :
			pageId);

		String filterText = request.getParameter(REQUEST_PARAMETER_FILTER_TEXT);
		newFilterAndSortData.setFilterText(filterText == null ? (sessionFilterAndSortData == null ? null : sessionFilterAndSortData.getFilterText()) :
			filterText);

		String sortBy = request.getParameter(REQUEST_PARAMETER_SORT_BY);
		newFilterAndSortData.setSortBy(sortBy == null ? (sessionFilterAndSortData == null ? null : sessionFilterAndSortData.getSortBy()) :
			sortBy);

		String sortOrder = request.getParameter(REQUEST_PARAMETER_SORT_ORDER);
		newFilterAndSortData.setSortOrder(sortOrder == null ? (sessionFilterAndSortData == null ? null : sessionFilterAndSortData.getSortOrder()) :
			sortOrder);

		String rowsPerPage = request.getParameter(REQUEST_PARAMETER_ROWS_PER_PAGE);
		newFilterAndSortData.setRowsPerPage(rowsPerPage == null ? (sessionFilterAndSortData == null ? null : sessionFilterAndSortData.getRowsPerPage()) :
			rowsPerPage);

		// Ensures rowsPerPage is never null, using "20" from DEFAULT_ROWS_PER_PAGE.
		if (newFilterAndSortData.getRowsPerPage() == null) {
			newFilterAndSortData.setRowsPerPage(String.valueOf(DEFAULT_ROWS_PER_PAGE));
		}
		
		// Store the filter data in the session
		request.getSession().setAttribute(SESSION_ATTRIBUTE_FILTER_AND_SORT_DATA,
				UnusedAttachmentsFilterAndSortData.getValues(newFilterAndSortData));
		
		return newFilterAndSortData;
	}

	/**
	 * Fills the display fields of formData. listData is null when no stored result exists, and
	 * then only the license, version and progress fields are set.
	 */
	private void processFormData(UnusedAttachmentsFormData formData, UnusedAttachmentsListData listData) {
		//
		// License message
		//
		if (licenseManager.getLicense().isDefined()) {
			PluginLicense license = licenseManager.getLicense().get();
			if (license.getError().isDefined()) {
				formData.setLicenseMessage(LICENSE_MESSAGE_KEY_INVALID_LICENSE);
			}
		} else {
			formData.setLicenseMessage(LICENSE_MESSAGE_KEY_NO_LICENSE);
		}
		
		//
		// Confluence major version
		//
		formData.setAppMajorVersion(Integer.parseInt(GeneralUtil.getVersionNumber().split("[.]")[0]));
		
		//
		// Search in progress status
		//
		UnusedAttachmentsStatus status = unusedAttachmentsManager.getStatus(formData.getSpaceKey(),
				formData.getPageId() == null ? null : Long.valueOf(formData.getPageId()));
		// The status is looked up for the form's space key and page id; a missing status means not
		// in progress.
		formData.setInProgress(status != null && status.inProgress);

		if (listData != null) {
			//
			// Result creation date
			//
			formData.setResultCreationDate(getDateFormatter().formatDateTime(new Date(listData.getResultTime())));

			//
			// Spaces
			//
			Map<String, SpaceData> spaces = new HashMap<String, SpaceData>();
			
			// Keying by space key removes duplicates, and spaces that no longer exist are skipped.
			if (listData.getSpaces() != null) {
				for (Long spaceId : listData.getSpaces()) {
					Space space = spaceManager.getSpace(spaceId);
					if (space != null) {
						spaces.put(space.getKey(), new SpaceData(space.getKey(), space.getName()));
					}
				}
			}

			if (formData.getFilterAndSortData() != null) {
				String spaceKey = null;
				
				String strPageId = formData.getFilterAndSortData().getPageId();
				Long pageId = strPageId == null ? null : Long.valueOf(strPageId);
				// A page's own space key is preferred over the stored space key when the page
				// still exists.
				if (pageId != null) {
					AbstractPage page = pageManager.getAbstractPage(pageId);
					spaceKey = page == null ? null : page.getSpaceKey();
				}
				
				spaceKey = spaceKey == null ? formData.getFilterAndSortData().getSpaceKey() : spaceKey;
				// Adds the selected space even if it has no unused attachments, but only if the
				// user may view it.
				if (spaceKey != null && spaceKey.trim().length() > 0 && !spaces.containsKey(spaceKey)) {
					Space space = spaceManager.getSpace(spaceKey);
					if (space != null && permissionManager.hasPermission(getAuthenticatedUser(), Permission.VIEW, space)) {
						spaces.put(space.getKey(), new SpaceData(space.getKey(), space.getName()));
					}
				}
			}

			List<SpaceData> spacesList = new ArrayList<SpaceData>(spaces.values());
			// The order comes from SpaceData's natural ordering.
			Collections.sort(spacesList);

			formData.setSpaces(spacesList);

			//
			// Attachments
			//
			if (listData.getAttachments() != null) {
				Collection<AttachmentData> spaceUnusedAttachments = new ArrayList<AttachmentData>();

				int filledPage = 0;
				int attachmentCount = 0;
				
				String rowsPerPageStr = formData.getFilterAndSortData().getRowsPerPage();
				// At most nine digits, so Integer.valueOf cannot overflow; other input becomes
				// null.
				Integer rowsPerPage = rowsPerPageStr == null || !rowsPerPageStr.matches("\\d{1,9}") ? null :
					Integer.valueOf(rowsPerPageStr);
				// A value below 1 falls back to the default, which keeps the division and modulo
				// above from dividing by zero. A non-numeric value falls back too.
				rowsPerPage = rowsPerPage == null || rowsPerPage < 1 ? DEFAULT_ROWS_PER_PAGE : rowsPerPage;
				
				for (Long attachmentId : listData.getAttachments()) {
					++attachmentCount;
					
					// This is the 1-based page that the current item falls on, i.e. ceil(count /
					// rows). With 20 rows, item 20 is on page 1 and item 21 on page 2. After the
					// loop it holds the page count, or 0 when there are no ids.
					filledPage = attachmentCount / rowsPerPage + (attachmentCount % rowsPerPage == 0 ? 0 : 1);
					
					// Only ids on the requested page are loaded from the attachment manager; the
					// others are just counted.
					if (filledPage == formData.getPageIndex()) {
						Attachment attachment = attachmentManager.getAttachment(attachmentId);
						
						Object attachmentObj = attachment;
						// The deleted check applies only when the attachment is a
						// ContentEntityObject; otherwise that test is skipped.
						ContentEntityObject attachmentCEO = attachmentObj instanceof ContentEntityObject ? (ContentEntityObject)attachmentObj : null;
						
						// Only show the attachment if it exists, is not deleted and may be viewed by the user.
						if (attachment != null && (attachmentCEO == null || !attachmentCEO.isDeleted())
								&& permissionManager.hasPermission(getAuthenticatedUser(), Permission.VIEW, attachment)) {
							Space space = attachment.getSpace();
							
							// The container's page context supplies the id and title of the owning
							// page shown in the row.
							AttachmentData attachmentData = new AttachmentData(attachmentId, space.getKey(),
									space.getName(), attachment.getContainer().toPageContext()
										.getEntity().getId(), attachment.getContainer().toPageContext()
										.getPageTitle(), attachment.getFileName(), attachment.getVersionComment(),
										attachment.getNiceFileSize(), getDateFormatter().formatDateTime(attachment.getCreationDate()));
							spaceUnusedAttachments.add(attachmentData);
						}
					}
				}
				
				// A page may hold fewer rows than rowsPerPage, since skipped attachments still
				// occupy positions.
				formData.setUnusedAttachments(spaceUnusedAttachments);
				formData.setPaginationPageCount(filledPage);
				// Counts every filtered id, including those skipped for permission or deletion.
				formData.setFilteredAttachmentsCount(attachmentCount);
			}
		}
	}

	/**
	 * Makes the framework require a page for this action; isPermitted relies on it.
	 */
	@Override
	public boolean isPageRequired() {
		return true;
	}

	/**
	 * Asks the framework to enforce view permission on the page before execute runs.
	 */
	@Override
	public boolean isViewPermissionRequired() {
		return true;
	}

}
