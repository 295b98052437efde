/*
 * Builds the view model for a space-scoped page that lists unused attachments. execute merges
 * request parameters with the filter and sort values saved in the HTTP session, then loads the
 * stored scan result for the chosen space. It intersects the manager's filtered and sorted ids
 * with the unused ids from that result, and processFormData turns those ids into display rows for
 * one page. The formData field is recreated on each execute and read by the view through
 * getFormData. processFormData must run after the page index and the filter data are set on
 * formData, because pagination and the space list read them.
 */
package com.dorrevan.confluentis.attachments;

import com.dorrevan.confluentis.attachments.data.AttachmentData;
import com.dorrevan.confluentis.attachments.data.SpaceData;
import com.dorrevan.confluentis.attachments.data.UnusedAttachmentsFilterAndSortData;
import com.dorrevan.confluentis.attachments.data.UnusedAttachmentsFormData;
import com.dorrevan.confluentis.attachments.data.UnusedAttachmentsListData;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.spaces.actions.SpaceAware;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.GeneralUtil;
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

public class UnusedAttachmentsSearchSpaceAction extends AbstractSpaceAction implements SpaceAware
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Request parameter names. When a parameter is absent, the value saved in the session under
	 * the attribute below is used instead.
	 */
	public static final String REQUEST_PARAMETER_SPACE_KEY = "spaceKey";
	public static final String REQUEST_PARAMETER_FILTER_TEXT = "filterText";
	public static final String REQUEST_PARAMETER_SORT_BY = "sortBy";
	public static final String REQUEST_PARAMETER_SORT_ORDER = "sortOrder";
	public static final String REQUEST_PARAMETER_ROWS_PER_PAGE = "rowsPerPage";
	public static final int DEFAULT_ROWS_PER_PAGE = 20;
	public static final String REQUEST_PARAMETER_PAGE_INDEX = "pageIndex";
	/**
	 * Session attribute holding the last filter and sort values as a map of strings, so they carry
	 * over between requests.
	 */
	public static final String SESSION_ATTRIBUTE_FILTER_AND_SORT_DATA = "confluentis.attachments.filter.sort.data";
	
	/**
	 * Message keys the view shows when no license exists or when the license reports an error.
	 */
	public static final String LICENSE_MESSAGE_KEY_NO_LICENSE = "com.dorrevan.confluentis.attachments.message.no.license";
	public static final String LICENSE_MESSAGE_KEY_INVALID_LICENSE = "com.dorrevan.confluentis.attachments.message.invalid.license";
	
	/**
	 * Injected services
	 */
	private final UserManager salUserManager;
    private final SpaceManager spaceManager;
    private final AttachmentManager attachmentManager;
	private final UnusedAttachmentsManager unusedAttachmentsManager;
	private final PluginLicenseManager licenseManager;

	/**
	 * Utility functions instance for use in the view
	 */
	private final GeneralUtil generalUtil = new GeneralUtil();
	public GeneralUtil getGeneralUtil() {
		return generalUtil;
	}
	
	/**
	 * View data instance
	 */
	private UnusedAttachmentsFormData formData;
	public UnusedAttachmentsFormData getFormData() {
		return formData;
	}
	
	
	public UnusedAttachmentsSearchSpaceAction(UserManager salUserManager, SpaceManager spaceManager,
    										  AttachmentManager attachmentManager,
    										  UnusedAttachmentsManager unusedAttachmentsManager,
    										  PluginLicenseManager licenseManager) {
		this.salUserManager = salUserManager;
		this.spaceManager = spaceManager;
		this.attachmentManager = attachmentManager;
		this.unusedAttachmentsManager = unusedAttachmentsManager;
		this.licenseManager = licenseManager;
	}
	
    @Override
    public boolean isPermitted()
    {
        // Viewing requires VIEW permission on the space that the base action resolved for this
        // request.
        return permissionManager.hasPermission(getAuthenticatedUser(), Permission.VIEW, getSpace());
    }

	
	@Override
	public String execute() throws Exception {
		/*
		 * Now the formData information has to be loaded and/or calculated
		 * before being presented
		 */
		final HttpServletRequest request = ServletActionContext.getRequest();
		
		/*
		 * First take request parameters or if not provided then corresponding 
		 * values stored in the session
		 */
		this.formData = new UnusedAttachmentsFormData();

		// Request parameters take priority over session values, and this call also writes the
		// merged values back to the session.
		final UnusedAttachmentsFilterAndSortData filterAndSortData = getFilterAndSortData(request);
		formData.setFilterAndSortData(filterAndSortData);
		formData.setSpaceKey(filterAndSortData.getSpaceKey());

		/*
		 * Now load already available list data
		 */
		UnusedAttachmentsListData listData = null;
		String spaceKey = filterAndSortData.getSpaceKey();
		// A blank or whitespace-only key is treated as no space, so the space lookup and the
		// manager below receive null rather than an empty key.
		spaceKey = (spaceKey == null || spaceKey.trim().length() == 0) ? null : spaceKey;
		final Space space = spaceKey == null ? null : spaceManager.getSpace(spaceKey);
		filterAndSortData.setSpaceKey(spaceKey);

		// Update the delete permission status for the view
		final ConfluenceUser user = getAuthenticatedUser();
		// Anonymous users can never delete. Administrators can delete even with no space chosen.
		// Other users need REMOVEATTACHMENT on the chosen space, and without a resolved space they
		// get false.
		boolean canDelete = false;
		if(user != null) {
			if(salUserManager.isAdmin(user.getName())) {
				canDelete = true;
			} else if(space != null) {
				canDelete = spacePermissionManager.hasPermission("REMOVEATTACHMENT", space, user);
			}
		}
		formData.setCanDelete(canDelete);

		// A null result means no scan result is stored for this key; listData then stays null and
		// the view gets no list.
		final FindUnusedAttachmentsTaskResult result = unusedAttachmentsManager.loadUnusedAttachmentsResult(spaceKey);
		if(result != null) {
			listData = new UnusedAttachmentsListData();
			final Set<Long> spaces = new HashSet<Long>();
			final Set<Long> allUnusedAttachments = new HashSet<Long>();
			// Compose the list of unused attachments and spaces they exist in
			for(final Map.Entry<Long, Set<Long>> entry : result.getUnusedAttachments().entrySet()) {
				// The result maps space ids to sets of unused attachment ids. Spaces whose set is
				// null or empty are left out of both the space list and the total.
				if(entry.getValue() != null && entry.getValue().size() > 0) {
					spaces.add(entry.getKey());
					allUnusedAttachments.addAll(entry.getValue());
				}
			}
			// Spaces
			listData.setSpaces(spaces);

			// Attachments
			final Set<Long> filteredAndSortedAttachmentIds =
					unusedAttachmentsManager.getFilteredAndSortedAttachmentIds(filterAndSortData);
			// Intersect with all unused attachments in case of space filter is applied
			filteredAndSortedAttachmentIds.retainAll(allUnusedAttachments);
			listData.setAttachments(filteredAndSortedAttachmentIds);
			listData.setResultTime(result.getResultTime());

			/*
			 * Load global list data and check if it is available and compare with the one
			 * loaded for provided space key. If they are the same, then it should be the
			 * latest.
			 */
			final UnusedAttachmentsListData globalListData =
					unusedAttachmentsManager.loadUnusedAttachmentsSpacesOnly();
			if(globalListData != null) {
				// The space-specific result is marked as latest only when its time equals the
				// global result's time.
				if(globalListData.getResultTime() == result.getResultTime()) {
					formData.setLatestResult(true);
				}
			}
			// This total counts the unused attachments across all spaces in the result, before
			// text filtering; the filtered count is set later in processFormData.
			formData.setTotalAttachmentsCount(allUnusedAttachments.size());
		}
		// Update page index and page count based on available data
		final String pageIndexParam = request.getParameter(REQUEST_PARAMETER_PAGE_INDEX);
		// A missing or empty pageIndex means the first page. Any other text is parsed with
		// Integer.valueOf, which throws NumberFormatException for non-integer text.
		final int pageIndex = (pageIndexParam == null || pageIndexParam.length() == 0)
					? 1 : Integer.valueOf(pageIndexParam);
		formData.setPageIndex(pageIndex);
		processFormData(formData, listData);
		
		return "success";
	}
	
	/**
	 * Static, so it depends only on the request. For each field, a request parameter, even an
	 * empty one, replaces the session value; only an absent (null) parameter keeps it. Example: if
	 * the session holds sortBy=name and the request sends only sortOrder=desc, the result has
	 * sortBy=name and sortOrder=desc.
	 */
	public static UnusedAttachmentsFilterAndSortData getFilterAndSortData(final HttpServletRequest request)
				throws Exception {
		/*
		 * Note that an object from session data map holds only String values
		 */
		final UnusedAttachmentsFilterAndSortData newFilterAndSortData =
					new UnusedAttachmentsFilterAndSortData();

		final UnusedAttachmentsFilterAndSortData sessionFilterAndSortData =
				UnusedAttachmentsFilterAndSortData.getInstance(
					(Map)request.getSession().getAttribute(SESSION_ATTRIBUTE_FILTER_AND_SORT_DATA));
		
		final String spaceKey = request.getParameter(REQUEST_PARAMETER_SPACE_KEY);
		newFilterAndSortData.setSpaceKey(spaceKey == null
				? (sessionFilterAndSortData == null ? null : sessionFilterAndSortData.getSpaceKey()) : spaceKey);
		
		final String filterText = request.getParameter(REQUEST_PARAMETER_FILTER_TEXT);
		newFilterAndSortData.setFilterText(filterText == null
				? (sessionFilterAndSortData == null ? null : sessionFilterAndSortData.getFilterText()) : filterText);
		
		final String sortBy = request.getParameter(REQUEST_PARAMETER_SORT_BY);
		newFilterAndSortData.setSortBy(sortBy == null
				? (sessionFilterAndSortData == null ? null : sessionFilterAndSortData.getSortBy()) : sortBy);
		
		final String sortOrder = request.getParameter(REQUEST_PARAMETER_SORT_ORDER);
		newFilterAndSortData.setSortOrder(sortOrder == null
				? (sessionFilterAndSortData == null ? null : sessionFilterAndSortData.getSortOrder()) : sortOrder);

		final String rowsPerPage = request.getParameter(REQUEST_PARAMETER_ROWS_PER_PAGE);
		newFilterAndSortData.setRowsPerPage(rowsPerPage == null
				? (sessionFilterAndSortData == null ? null : sessionFilterAndSortData.getRowsPerPage()) : rowsPerPage);
		
		// After this step rows per page is never null; it defaults to the string 20 when neither
		// the request nor the session supplied a value.
		if(newFilterAndSortData.getRowsPerPage() == null) {
			newFilterAndSortData.setRowsPerPage(String.valueOf(DEFAULT_ROWS_PER_PAGE));
		}
		
		// Store the filter and sort data
		request.getSession().setAttribute(SESSION_ATTRIBUTE_FILTER_AND_SORT_DATA,
							UnusedAttachmentsFilterAndSortData.getValues(newFilterAndSortData));
		
		return newFilterAndSortData;
	}

	private void processFormData(final UnusedAttachmentsFormData formData,
								 final UnusedAttachmentsListData listData) {
		// Check Confluentis UA license status
		if(licenseManager.getLicense().isDefined()) {
			PluginLicense license = licenseManager.getLicense().get();
			if(license.getError().isDefined()) {
				formData.setLicenseMessage(LICENSE_MESSAGE_KEY_INVALID_LICENSE);
			}
		} else {
			formData.setLicenseMessage(LICENSE_MESSAGE_KEY_NO_LICENSE);
		}
		
		// Put the application major version to the page
		formData.setAppMajorVersion(
				Integer.parseInt(GeneralUtil.getVersionNumber().split("[.]")[0]));

		// Let the view select UI components for results available or not
		final UnusedAttachmentsStatus status =
				unusedAttachmentsManager.getStatus(formData.getSpaceKey(), null);
		// Status is looked up by space key with a null second argument, and a null status counts
		// as not in progress.
		formData.setInProgress(status != null && status.inProgress);

		/*
		 * ListData is provided if any results are loaded.
		 * Convert raw data into use-friendly format for the view to render.
		 */
		if(listData != null) {
			// Format the result creation date
			formData.setResultCreationDate(
					getDateFormatter().formatDateTime(new Date(listData.getResultTime())));
			
			// Convert spaces
			final Map<String, SpaceData> spaces = new HashMap<String, SpaceData>();
			// Space ids that no longer resolve to a space are dropped, and keying the map by space
			// key collapses repeats.
			if(listData.getSpaces() != null) {
				for(final Long spaceId : listData.getSpaces()) {
					final Space space = spaceManager.getSpace(spaceId);
					if(space != null) {
						spaces.put(space.getKey(), new SpaceData(space.getKey(), space.getName()));
					}
				}
			}
			/*
			 * In case a space is selected in the form and it is not among
			 * spaces with unused attachments the space should be added to
			 * the drop-down list.
			 */
			if(formData.getFilterAndSortData() != null &&
					formData.getFilterAndSortData().getSpaceKey() != null &&
					formData.getFilterAndSortData().getSpaceKey().trim().length() > 0 &&
					!spaces.containsKey(formData.getFilterAndSortData().getSpaceKey())) {
				// Adds the selected space to the drop-down even when it has no unused attachments,
				// as long as its key still resolves to a space.
				final Space space =
						spaceManager.getSpace(formData.getFilterAndSortData().getSpaceKey());
				if(space != null) {
					spaces.put(space.getKey(), new SpaceData(space.getKey(), space.getName()));
				}
			}
			final List<SpaceData> spacesList = new ArrayList<SpaceData>(spaces.values());
			// Sorted by SpaceData's own ordering, because HashMap values come back in no fixed
			// order.
			Collections.sort(spacesList);
			formData.setSpaces(spacesList);
			
			// Convert unused attachments
			if(listData.getAttachments() != null) {
				final Collection<AttachmentData> spaceUnusedAttachments =
						new ArrayList<AttachmentData>();
				// After the loop, filledPage holds the page of the last id, which is the page
				// count, and i holds the number of filtered ids.
				int filledPage = 0;
				int i = 0;
				// Apply pagination
				final String rowsPerPageStr = formData.getFilterAndSortData().getRowsPerPage();
				// A blank, non-numeric or non-positive value falls back to 20.
				Integer rowsPerPage = rowsPerPageStr == null || !rowsPerPageStr.matches("\\d{1,9}")
						? null : Integer.valueOf(rowsPerPageStr);
				// The pattern allows at most nine digits, so the value is at most 999999999 and
				// the parse cannot overflow int. Only zero can reach the <= 0 test.
				rowsPerPage = rowsPerPage == null || rowsPerPage <= 0
						? DEFAULT_ROWS_PER_PAGE : rowsPerPage;
				for(final Long attachmentId : listData.getAttachments()) {
					i++;
					// The page number is the ceiling of i / rowsPerPage. With 20 rows, i = 20
					// gives 1 + 0 = 1 and i = 21 gives 1 + 1 = 2. With no ids the loop never runs,
					// so both counts stay 0.
					filledPage = i / rowsPerPage + (i % rowsPerPage == 0 ? 0 : 1);
					if(filledPage == formData.getPageIndex()) {
						// Only ids on the requested page are loaded, so a page index beyond the
						// last page yields an empty list.
						final Attachment attachment = attachmentManager.getAttachment(attachmentId);
						final Object attachmentObj = attachment;
						final ContentEntityObject attachmentCEO = attachmentObj instanceof ContentEntityObject
								? (ContentEntityObject)attachmentObj : null;
						// Missing attachments, and attachments whose entity reports deleted, are
						// skipped but still counted in i. A page can therefore show fewer rows
						// than rowsPerPage.
						if(attachment != null && (attachmentCEO == null || !attachmentCEO.isDeleted())) {
							final Space space = attachment.getSpace();
							// The page id and the page title come from the container's page
							// context.
							final AttachmentData attachmentData = new AttachmentData(
									attachmentId,
									space.getKey(),
									space.getName(),
									attachment.getContainer().toPageContext().getEntity().getId(),
									attachment.getContainer().toPageContext().getPageTitle(),
									attachment.getFileName(),
									attachment.getVersionComment(),
									attachment.getNiceFileSize(),
									getDateFormatter().formatDateTime(attachment.getCreationDate())
								);
							spaceUnusedAttachments.add(attachmentData);
						}
					}
				}
				formData.setUnusedAttachments(spaceUnusedAttachments);
				formData.setPaginationPageCount(filledPage);
				formData.setFilteredAttachmentsCount(i);
			}
		}
	}

	@Override
	public boolean isSpaceRequired() {
		// Tells the base action that this action needs a resolved space and view permission on
		// that space.
		return true;
	}

	@Override
	public boolean isViewPermissionRequired() {
		return true;
	}

}
