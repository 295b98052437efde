/*
 * Builds the data for a Confluence page that lists unused attachments from a stored search result,
 * one table page at a time. execute merges request parameters with filter and sort settings kept
 * in the HTTP session, checks the chosen space against the spaces that result examined, and keeps
 * only filtered and sorted ids that the result marks as unused. processFormData then adds the
 * license message, product major version, search progress, the space choices and the rows of the
 * requested page. formData is rebuilt on every execute call and read through getFormData.
 */
package com.dorrevan.confluentis.attachments;

import com.dorrevan.confluentis.attachments.data.AttachmentData;
import com.dorrevan.confluentis.attachments.data.SpaceData;
import com.dorrevan.confluentis.attachments.data.UnusedAttachmentsFilterAndSortData;
import com.dorrevan.confluentis.attachments.data.UnusedAttachmentsFormData;
import com.dorrevan.confluentis.attachments.data.UnusedAttachmentsListData;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.GeneralUtil;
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

@SuppressWarnings("unchecked")
public class UnusedAttachmentsSearchAction extends ConfluenceActionSupport {

	private static final long serialVersionUID = 1L;

	public static final String REQUEST_PARAMETER_SPACE_KEY = "spaceKey";
	public static final String REQUEST_PARAMETER_PAGE_ID = "pageId";
	public static final String REQUEST_PARAMETER_FILTER_TEXT = "filterText";
	public static final String REQUEST_PARAMETER_SORT_BY = "sortBy";
	public static final String REQUEST_PARAMETER_SORT_ORDER = "sortOrder";
	public static final String REQUEST_PARAMETER_ROWS_PER_PAGE = "rowsPerPage";
	public static final int DEFAULT_ROWS_PER_PAGE = 20;
	public static final String REQUEST_PARAMETER_PAGE_INDEX = "pageIndex";

	/**
	 * Session key under which getFilterAndSortData stores the merged settings as a value map, so a
	 * later request without parameters reuses them.
	 */
	public static final String SESSION_ATTRIBUTE_FILTER_AND_SORT_DATA = "confluentis.attachments.filter.sort.data";

	public static final String LICENSE_MESSAGE_KEY_NO_LICENSE = "com.dorrevan.confluentis.attachments.message.no.license";

	public static final String LICENSE_MESSAGE_KEY_INVALID_LICENSE = "com.dorrevan.confluentis.attachments.message.invalid.license";

	private final SpaceManager spaceManager;
	private final AttachmentManager attachmentManager;
	private final UnusedAttachmentsManager unusedAttachmentsManager;
	private final PluginLicenseManager licenseManager;
	
	/**
	 * One GeneralUtil instance per action, exposed through getGeneralUtil.
	 */
	private final GeneralUtil generalUtil = new GeneralUtil();

	private UnusedAttachmentsFormData formData;

	public UnusedAttachmentsSearchAction(SpaceManager spaceManager, 
			AttachmentManager attachmentManager, 
			UnusedAttachmentsManager unusedAttachmentsManager, 
			PluginLicenseManager licenseManager) {
		super();
		this.spaceManager = spaceManager;
		this.attachmentManager = attachmentManager;
		this.unusedAttachmentsManager = unusedAttachmentsManager;
		this.licenseManager = licenseManager;
	}

	public GeneralUtil getGeneralUtil() {
		return generalUtil;
	}

	public UnusedAttachmentsFormData getFormData() {
		return formData;
	}
	
	public boolean isPermitted()
	{
		// True only when the current user holds the application-wide ADMINISTER permission;
		// permissionManager is inherited from ConfluenceActionSupport.
		return this.permissionManager.hasPermission(this.getAuthenticatedUser(), Permission.ADMINISTER, PermissionManager.TARGET_APPLICATION);
	}

	@Override
	public String execute() throws Exception
	{
		HttpServletRequest request = ServletActionContext.getRequest();

		formData = new UnusedAttachmentsFormData();
		UnusedAttachmentsFilterAndSortData filterAndSortData = getFilterAndSortData(request);
		formData.setFilterAndSortData(filterAndSortData);

		// When this returns null, all space and attachment work is skipped, but the page index and
		// the license, version and progress fields are still filled in.
		UnusedAttachmentsListData listData = this.unusedAttachmentsManager.loadUnusedAttachmentsSpacesOnly();

		if (listData != null)
		{
			String spaceKey = filterAndSortData.getSpaceKey();
			// A blank or whitespace-only key is treated as no space selected.
			spaceKey = spaceKey == null || spaceKey.trim().length() == 0 ? null : spaceKey;
			if (spaceKey != null)
			{
				Space space = this.spaceManager.getSpace(spaceKey);
				// An existing space that the stored result did not examine is dropped, so the
				// unrestricted result loads instead. A key that matches no space (space is null)
				// is kept as given.
				if (space != null && (listData.getSpaces() == null || !listData.getSpaces().contains(space.getId())))
					spaceKey = null;
			}

			filterAndSortData.setSpaceKey(spaceKey);

			FindUnusedAttachmentsTaskResult result = this.unusedAttachmentsManager.loadUnusedAttachmentsResult(spaceKey);

			if (result != null)
			{
				// Merges the non-empty id sets of every map entry into one set, which is then used
				// both as the membership test and as the total count.
				Set<Long> allUnusedAttachments = new HashSet<Long>();
				for (Map.Entry<Long, Set<Long>> entry : result.getUnusedAttachments().entrySet())
				{
					if (entry.getValue() != null && entry.getValue().size() > 0)
						allUnusedAttachments.addAll(entry.getValue());
				}
				
				Set<Long> filteredAndSortedAttachmentIds = this.unusedAttachmentsManager.getFilteredAndSortedAttachmentIds(filterAndSortData);
				// retainAll changes the set the manager returned, dropping ids that are not
				// unused. Its iteration order becomes the row order of the table.
				filteredAndSortedAttachmentIds.retainAll(allUnusedAttachments);
				
				listData.setAttachments(filteredAndSortedAttachmentIds);
			
				// The total counts all unused attachments before the text filter. The filtered
				// count is set later in processFormData.
				formData.setTotalAttachmentsCount(allUnusedAttachments.size());
			}
		}
		
		// Pagination window info

		String pageIndexParam = request.getParameter(REQUEST_PARAMETER_PAGE_INDEX); // Page index (1...n)
		
		// Page numbers start at 1, and a missing or empty parameter means the first page. A
		// non-numeric value makes Integer.valueOf throw NumberFormatException.
		int pageIndex = pageIndexParam == null || pageIndexParam.length() == 0 ? 1 : Integer.valueOf(pageIndexParam);
		
		formData.setPageIndex(pageIndex);
		
		processFormData(formData, listData);

		return SUCCESS;
	}
	
	/**
	 * For each setting, a parameter present on the request wins, even an empty one. An absent
	 * parameter falls back to the session value, or null if there is none. rowsPerPage defaults to
	 * "20". The merged result is written back to the session before it is returned.
	 */
	public static UnusedAttachmentsFilterAndSortData getFilterAndSortData(HttpServletRequest request) throws Exception
	{
		UnusedAttachmentsFilterAndSortData newFilterAndSortData = new UnusedAttachmentsFilterAndSortData();

		UnusedAttachmentsFilterAndSortData sessionFilterAndSortData = UnusedAttachmentsFilterAndSortData
				.getInstance((Map<String, Object>)request.getSession().getAttribute(SESSION_ATTRIBUTE_FILTER_AND_SORT_DATA));

		String spaceKey = request.getParameter(REQUEST_PARAMETER_SPACE_KEY);
		newFilterAndSortData.setSpaceKey(spaceKey == null ? (sessionFilterAndSortData == null ? null : sessionFilterAndSortData.getSpaceKey()) : spaceKey);

		String filterText = request.getParameter(REQUEST_PARAMETER_FILTER_TEXT);
		newFilterAndSortData.setFilterText(filterText == null ? (sessionFilterAndSortData == null ? null : sessionFilterAndSortData.getFilterText()) : filterText);
		
		String sortBy = request.getParameter(REQUEST_PARAMETER_SORT_BY);
		newFilterAndSortData.setSortBy(sortBy == null ? (sessionFilterAndSortData == null ? null : sessionFilterAndSortData.getSortBy()) : sortBy);

		String sortOrder = request.getParameter(REQUEST_PARAMETER_SORT_ORDER);
		newFilterAndSortData.setSortOrder(sortOrder == null ? (sessionFilterAndSortData == null ? null : sessionFilterAndSortData.getSortOrder()) : sortOrder);

		String rowsPerPage = request.getParameter(REQUEST_PARAMETER_ROWS_PER_PAGE);
		newFilterAndSortData.setRowsPerPage(rowsPerPage == null ? (sessionFilterAndSortData == null ? null : sessionFilterAndSortData.getRowsPerPage()) : rowsPerPage);

		if (newFilterAndSortData.getRowsPerPage() == null)
		{
			newFilterAndSortData.setRowsPerPage(String.valueOf(DEFAULT_ROWS_PER_PAGE));
		}
		
		request.getSession().setAttribute(SESSION_ATTRIBUTE_FILTER_AND_SORT_DATA, UnusedAttachmentsFilterAndSortData.getValues(newFilterAndSortData));
		
		return newFilterAndSortData;
	}

	private void processFormData(UnusedAttachmentsFormData formData, UnusedAttachmentsListData listData)
	{
		// No license gives the no-license message, and a license that reports an error gives the
		// invalid-license message. A valid license leaves the message unset.
		if (this.licenseManager.getLicense().isDefined())
		{
	        PluginLicense license = this.licenseManager.getLicense().get();
	        if (license.getError().isDefined())
	        	formData.setLicenseMessage(LICENSE_MESSAGE_KEY_INVALID_LICENSE);
		}
		else
			formData.setLicenseMessage(LICENSE_MESSAGE_KEY_NO_LICENSE);

		// App major version

		formData.setAppMajorVersion(Integer.parseInt(GeneralUtil.getVersionNumber().split("[.]")[0]));

		// Whether a search task is currently in progress

		UnusedAttachmentsStatus status = this.unusedAttachmentsManager.getStatus(null, null);
		// A null status counts as no search running.
		formData.setInProgress(status != null && status.inProgress);

		if (listData != null)
		{
			// getResultTime is read as epoch milliseconds and formatted with the action's date
			// formatter.
			formData.setResultCreationDate(getDateFormatter().formatDateTime(new Date(listData.getResultTime())));

			// List all spaces, which were examined to build the search result
			
			Map<String, SpaceData> spaces = new HashMap<String, SpaceData>();
	
			if (listData.getSpaces() != null)
			{
				// Keys the map by space key, so duplicate ids collapse into one entry. Ids that no
				// longer resolve to a space are skipped.
				for (Long spaceId : listData.getSpaces())
				{
					Space space = this.spaceManager.getSpace(spaceId);
					if (space != null)
						spaces.put(space.getKey(), new SpaceData(space.getKey(), space.getName()));
				}
			}
			
			// Add spaceKey from filter data, if an additional space is defined in the filter data, 
			// but not among spaces, which were examined to build the search result.
			
			if (formData.getFilterAndSortData() != null && formData.getFilterAndSortData().getSpaceKey() != null && formData.getFilterAndSortData().getSpaceKey().trim().length() > 0 && !spaces.containsKey(formData.getFilterAndSortData().getSpaceKey()))
			{
				Space space = this.spaceManager.getSpace(formData.getFilterAndSortData().getSpaceKey());
				if (space != null)
					spaces.put(space.getKey(), new SpaceData(space.getKey(), space.getName()));
			}
	
			List<SpaceData> spacesList = new ArrayList<SpaceData>(spaces.values());
			// Uses SpaceData's natural ordering to order the space choices.
			Collections.sort(spacesList);
			formData.setSpaces(spacesList);
	
			// Prepare table data (based on selected window)
	
			if (listData.getAttachments() != null)
			{
				Collection<AttachmentData> spaceUnusedAttachments = new ArrayList<AttachmentData>();
				
				int filledPage = 0; // For the last (possibly uncompleted) page
				int i = 0;
				
				String rowsPerPageStr = formData.getFilterAndSortData().getRowsPerPage();
				
				// The pattern \d{1,9} keeps Integer.valueOf inside the int range and rejects signs
				// and non-digits. For example, "-5" and "1234567890" both become null here.
				Integer rowsPerPage = rowsPerPageStr == null || !rowsPerPageStr.matches("\\d{1,9}") ? null : Integer.valueOf(rowsPerPageStr);
				// Blank, non-numeric, zero or negative page sizes fall back to the default.
				rowsPerPage = rowsPerPage == null || rowsPerPage <= 0 ? DEFAULT_ROWS_PER_PAGE : rowsPerPage;
				
				for (Long attachmentId : listData.getAttachments())
				{
					++i;
					
					// Integer ceiling of i / rowsPerPage gives the 1-based page of the i-th row.
					// With 20 rows per page, i = 20 gives 20/20 + 0 = 1, i = 21 gives 1 + 1 = 2,
					// and i = 40 gives 2. After the loop it holds the page of the last row, which
					// is the page count, or 0 if there are no ids.
					filledPage = i / rowsPerPage + (i % rowsPerPage == 0 ? 0 : 1);
							
					// Only rows on the requested page are loaded from the attachment manager; the
					// others are just counted. A page index beyond the page count therefore yields
					// an empty table.
					if (filledPage == formData.getPageIndex())
					{
						Attachment attachment = this.attachmentManager.getAttachment(attachmentId);
						Object attachmentObj = attachment;
						// The attachment is checked through Object so the instanceof test compiles
						// whatever type hierarchy Attachment has. Missing or deleted attachments
						// are skipped but were already counted in i, so a page can show fewer rows
						// than rowsPerPage.
						ContentEntityObject attachmentCEO = attachmentObj instanceof ContentEntityObject ? (ContentEntityObject)attachmentObj : null;
						if (attachment != null && (attachmentCEO == null || !attachmentCEO.isDeleted()))
						{
							Space space = attachment.getSpace();
		
							// The page id and title come from the page context of the attachment's
							// container.
							AttachmentData attachmentData = new AttachmentData(attachmentId, space.getKey(), space.getName(), 
									attachment.getContainer().toPageContext().getEntity().getId(), 
									attachment.getContainer().toPageContext().getPageTitle(), 
									attachment.getFileName(), attachment.getVersionComment(), attachment.getNiceFileSize(), 
									getDateFormatter().formatDateTime(attachment.getCreationDate()));
		
							spaceUnusedAttachments.add(attachmentData);
						}
					}
				}
				
				// The list holds only the rows of the requested page. The page count and the
				// filtered count cover every id that passed the filter.
				formData.setUnusedAttachments(spaceUnusedAttachments);
				formData.setPaginationPageCount(filledPage);
				formData.setFilteredAttachmentsCount(i);
			}
		}
	}
}
