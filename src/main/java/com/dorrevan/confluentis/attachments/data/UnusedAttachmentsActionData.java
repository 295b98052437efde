/*
 * Carries the data that a view of unused attachments needs. This covers a few rendered values
 * (license message, delete permission, app major version) and view state: a progress flag, form
 * data, collections of spaces and attachments, the result date and counts used for pagination.
 * Every member is a plain field with a getter and a setter and contains no logic.
 */
package com.dorrevan.confluentis.attachments.data;

import java.util.Collection;

public class UnusedAttachmentsActionData
{
    // rendered data
    private String licenseMessage;
    private boolean canDelete;
    private int appMajorVersion;

    // view data
    private boolean inProgress;
    private UnusedAttachmentsFormData formData;
    private Collection<SpaceData> spaces;
    /**
     * Each collection is kept as the exact reference passed to its setter, so later changes made
     * by the caller show through the getter.
     */
    private Collection<AttachmentData> unusedAttachments;
    /**
     * The creation date is kept as a String, so any formatting happens before it is set.
     */
    private String resultCreationDate;
    private boolean latestResult;
    /**
     * The page count and both attachment counts are only stored here and never computed from
     * unusedAttachments, so they stay 0 unless they are set.
     */
    private int paginationPageCount;
    private int filteredAttachmentsCount;
    private int totalAttachmentsCount;

    public UnusedAttachmentsFormData getFormData()
    {
        return formData;
    }

    public void setFormData(UnusedAttachmentsFormData formData)
    {
        this.formData = formData;
    }

    public Collection<AttachmentData> getUnusedAttachments()
    {
        return unusedAttachments;
    }

    public void setUnusedAttachments(Collection<AttachmentData> unusedAttachments)
    {
        this.unusedAttachments = unusedAttachments;
    }

    public String getResultCreationDate()
    {
        return resultCreationDate;
    }

    public void setResultCreationDate(String resultCreationDate)
    {
        this.resultCreationDate = resultCreationDate;
    }

    public Collection<SpaceData> getSpaces()
    {
        return spaces;
    }

    public void setSpaces(Collection<SpaceData> spaces)
    {
        this.spaces = spaces;
    }

    public String getLicenseMessage()
    {
        return licenseMessage;
    }

    public void setLicenseMessage(String licenseMessage)
    {
        this.licenseMessage = licenseMessage;
    }

    public int getAppMajorVersion()
    {
        return appMajorVersion;
    }

    public void setAppMajorVersion(int appMajorVersion)
    {
        this.appMajorVersion = appMajorVersion;
    }

    /**
     * Boolean getters use a get prefix rather than is, so any code that reads them by property
     * name relies on these exact method names.
     */
    public boolean getInProgress()
    {
        return inProgress;
    }

    public void setInProgress(boolean inProgress)
    {
        this.inProgress = inProgress;
    }

    public int getPaginationPageCount()
    {
        return paginationPageCount;
    }

    public void setPaginationPageCount(int paginationPageCount)
    {
        this.paginationPageCount = paginationPageCount;
    }

    public int getFilteredAttachmentsCount()
    {
        return filteredAttachmentsCount;
    }

    public void setFilteredAttachmentsCount(int filteredAttachmentsCount)
    {
        this.filteredAttachmentsCount = filteredAttachmentsCount;
    }

    public int getTotalAttachmentsCount()
    {
        return totalAttachmentsCount;
    }

    public void setTotalAttachmentsCount(int totalAttachmentsCount)
    {
        this.totalAttachmentsCount = totalAttachmentsCount;
    }

    public boolean getCanDelete()
    {
        return canDelete;
    }

    public void setCanDelete(boolean canDelete)
    {
        this.canDelete = canDelete;
    }

    public boolean getLatestResult()
    {
        return latestResult;
    }

    public void setLatestResult(boolean latestResult)
    {
        this.latestResult = latestResult;
    }
}
