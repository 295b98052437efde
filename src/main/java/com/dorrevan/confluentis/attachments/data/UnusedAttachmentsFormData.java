/*
 * Mutable bean that holds everything one rendering of the unused-attachments form needs: license
 * message, delete permission, major version, progress flag, the chosen space and page, the filter
 * and sort settings, page index, available spaces, the current result rows with their creation
 * date and a latest-result flag, and the pagination and attachment counts. Until a setter runs,
 * ints default to 0, booleans to false and references to null. No field is checked against
 * another, so pageIndex may exceed paginationPageCount.
 */
package com.dorrevan.confluentis.attachments.data;

import java.util.Collection;

public class UnusedAttachmentsFormData {
	private String licenseMessage;
	private boolean canDelete;
	private int appMajorVersion;
	private boolean inProgress;
	private String spaceKey;
	private String pageId;
	/**
	 * Shares the instance it is given, so later changes to that object show through here.
	 */
	private UnusedAttachmentsFilterAndSortData filterAndSortData;
	private int pageIndex;
	private Collection<SpaceData> spaces;
	/**
	 * The setter keeps the caller's collection itself and does not copy it.
	 */
	private Collection<AttachmentData> unusedAttachments;
	private String resultCreationDate;
	private boolean latestResult;
	/**
	 * The three counts are set separately, and nothing here keeps them consistent with
	 * unusedAttachments or with each other.
	 */
	private int paginationPageCount;
	private int filteredAttachmentsCount;
	private int totalAttachmentsCount;

	public String getSpaceKey() {
		return spaceKey;
	}
	
	public void setSpaceKey(String spaceKey) {
		this.spaceKey = spaceKey;
	}
	
	public String getPageId() {
		return pageId;
	}
	
	public void setPageId(String pageId) {
		this.pageId = pageId;
	}
	
	public UnusedAttachmentsFilterAndSortData getFilterAndSortData() {
		return filterAndSortData;
	}
	
	public void setFilterAndSortData(UnusedAttachmentsFilterAndSortData filterAndSortData) {
		this.filterAndSortData = filterAndSortData;
	}

	public int getPageIndex() {
		return pageIndex;
	}
	
	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	public Collection<AttachmentData> getUnusedAttachments() {
		return unusedAttachments;
	}
	
	public void setUnusedAttachments(Collection<AttachmentData> unusedAttachments) {
		this.unusedAttachments = unusedAttachments;
	}
	
	public String getResultCreationDate() {
		return resultCreationDate;
	}
	
	public void setResultCreationDate(String resultCreationDate) {
		this.resultCreationDate = resultCreationDate;
	}
	
	public Collection<SpaceData> getSpaces() {
		return spaces;
	}
	
	public void setSpaces(Collection<SpaceData> spaces) {
		this.spaces = spaces;
	}
	
	public String getLicenseMessage() {
		return licenseMessage;
	}
	
	public void setLicenseMessage(String licenseMessage) {
		this.licenseMessage = licenseMessage;
	}
	
	public int getAppMajorVersion() {
		return appMajorVersion;
	}

	public void setAppMajorVersion(int appMajorVersion) {
		this.appMajorVersion = appMajorVersion;
	}

	/**
	 * Boolean properties use get rather than is as their prefix, so callers must ask for
	 * getInProgress, getCanDelete and getLatestResult.
	 */
	public boolean getInProgress() {
		return inProgress;
	}
	
	public void setInProgress(boolean inProgress) {
		this.inProgress = inProgress;
	}

	public int getPaginationPageCount() {
		return paginationPageCount;
	}

	public void setPaginationPageCount(int paginationPageCount) {
		this.paginationPageCount = paginationPageCount;
	}

	public int getFilteredAttachmentsCount() {
		return filteredAttachmentsCount;
	}

	public void setFilteredAttachmentsCount(int filteredAttachmentsCount) {
		this.filteredAttachmentsCount = filteredAttachmentsCount;
	}

	public int getTotalAttachmentsCount() {
		return totalAttachmentsCount;
	}

	public void setTotalAttachmentsCount(int totalAttachmentsCount) {
		this.totalAttachmentsCount = totalAttachmentsCount;
	}
	
	public boolean getCanDelete() {
		return canDelete;
	}
	
	public void setCanDelete(boolean canDelete) {
		this.canDelete = canDelete;
	}

	public boolean getLatestResult() {
		return latestResult;
	}
	
	public void setLatestResult(boolean latestResult) {
		this.latestResult = latestResult;
	}
}
