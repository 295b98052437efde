/*
 * Backs the admin form for the unused-attachments settings. doDefault loads the global settings
 * into a private UnusedAttachmentsConfig, and doView does the same after turning editMode off for
 * a read-only view. On submit, the form's values reach that config through the delegating setters.
 * execute then refuses the change while a task is reported in progress, and otherwise saves the
 * config and clears the stored global result. Both collaborators arrive through setters and must
 * be set before any action method runs, since doDefault and execute dereference them.
 */
package com.dorrevan.confluentis.attachments;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.core.FormAware;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

public class UnusedAttachmentsConfigAction extends ConfluenceActionSupport implements FormAware {
	
	private static final long serialVersionUID = 1L;
	
	private PluginSettingsFactory pluginSettingsFactory;
	private UnusedAttachmentsManager unusedAttachmentsManager;
	
	/**
	 * There is one config per action instance. execute saves it without loading first, so any
	 * property the request does not set keeps its field initializer rather than the stored value.
	 */
	private final UnusedAttachmentsConfig config = new UnusedAttachmentsConfig();
	
	/**
	 * Stays true unless doView ran; doDefault and execute leave it unchanged.
	 */
	private boolean editMode = true;
	
	public void setPluginSettingsFactory(PluginSettingsFactory pluginSettingsFactory) {
		this.pluginSettingsFactory = pluginSettingsFactory;
	}
	
	public void setUnusedAttachmentsManager(UnusedAttachmentsManager unusedAttachmentsManager) {
		this.unusedAttachmentsManager = unusedAttachmentsManager;
	}
	
	/**
	 * Checks ADMINISTER on the application target using the inherited permissionManager;
	 * isSystemAdmin asks the same question for the system target.
	 */
	public boolean isPermitted() {
		return permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER, PermissionManager.TARGET_APPLICATION);
	}
	
	public boolean isSystemAdmin() {
		return permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER, PermissionManager.TARGET_SYSTEM);
	}
	
	/**
	 * Turns off edit mode before loading, then follows the same path as doDefault.
	 */
	public String doView() throws Exception {
		editMode = false;
		return doDefault();
	}
	
	/**
	 * Fills the config from the global settings before returning the parent's result, so the
	 * getters below show the stored values.
	 */
	@Override
	public String doDefault() throws Exception {
		PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
		
		config.load(settings);
		
		return super.doDefault();
	}
	
	/**
	 * Adds an action error when the manager reports a task in progress. getStatus is queried with
	 * both arguments null, and a null status counts as not in progress.
	 */
	private void validation() {
		UnusedAttachmentsStatus status = unusedAttachmentsManager.getStatus(null, null);
		if (status != null && status.inProgress) {
			addActionError("com.dorrevan.confluentis.attachments.message.task.in.progress", (Object[]) null);
		}
	}
	
	/**
	 * Order matters here. Validation runs first, so nothing is saved or cleared when it fails.
	 * Then the config is saved, and then the global result is removed, which happens after every
	 * successful save.
	 */
	public String execute() throws Exception {
		validation();
		if (hasErrors()) {
			return ERROR;
		}
		
		// save settings
		
		PluginSettings settings = pluginSettingsFactory.createGlobalSettings();

		// Writes all current keys and deletes the deprecated ones, through
		// UnusedAttachmentsConfig.save.
		config.save(settings);
		
		// remove results
		unusedAttachmentsManager.removeGlobalResult();

		return SUCCESS;
	}

	/**
	 * The getters and setters below delegate one-for-one to config so that form fields bind by
	 * property name; they hold no state of their own.
	 */
	public boolean isIgnoreHistory() {
		return config.isIgnoreHistory();
	}


	public void setIgnoreHistory(boolean ignoreHistory) {
		config.setIgnoreHistory(ignoreHistory);
	}

	public boolean isExtentIgnoreArchivedSpaces() {
		return config.isExtentIgnoreArchivedSpaces();
	}

	public void setExtentIgnoreArchivedSpaces(boolean extentIgnoreArchivedSpaces) {
		config.setExtentIgnoreArchivedSpaces(extentIgnoreArchivedSpaces);
	}

	public String getExtentIncludeSpaceKeys() {
		return config.getExtentIncludeSpaceKeys();
	}

	public void setExtentIncludeSpaceKeys(String extentIncludeSpaceKeys) {
		config.setExtentIncludeSpaceKeys(extentIncludeSpaceKeys);
	}

	public String getExtentIncludeSpaceLabels() {
		return config.getExtentIncludeSpaceLabels();
	}

	public void setExtentIncludeSpaceLabels(String extentIncludeSpaceLabels) {
		config.setExtentIncludeSpaceLabels(extentIncludeSpaceLabels);
	}

	public String getExtentExcludeSpaceKeys() {
		return config.getExtentExcludeSpaceKeys();
	}

	public void setExtentExcludeSpaceKeys(String extentExcludeSpaceKeys) {
		config.setExtentExcludeSpaceKeys(extentExcludeSpaceKeys);
	}

	public String getExtentExcludeSpaceLabels() {
		return config.getExtentExcludeSpaceLabels();
	}

	public void setExtentExcludeSpaceLabels(String extentExcludeSpaceLabels) {
		config.setExtentExcludeSpaceLabels(extentExcludeSpaceLabels);
	}

	public boolean isFiltersIgnoreArchivedSpaces() {
		return config.isFiltersIgnoreArchivedSpaces();
	}

	public void setFiltersIgnoreArchivedSpaces(boolean filtersIgnoreArchivedSpaces) {
		config.setFiltersIgnoreArchivedSpaces(filtersIgnoreArchivedSpaces);
	}

	public String getFiltersExcludeSpaceLabels() {
		return config.getFiltersExcludeSpaceLabels();
	}

	public void setFiltersExcludeSpaceLabels(String filtersExcludeSpaceLabels) {
		config.setFiltersExcludeSpaceLabels(filtersExcludeSpaceLabels);
	}

	public String getFiltersExcludePageLabels() {
		return config.getFiltersExcludePageLabels();
	}

	public void setFiltersExcludePageLabels(String filtersExcludePageLabels) {
		config.setFiltersExcludePageLabels(filtersExcludePageLabels);
	}

	public String getFiltersExcludePageMacros() {
		return config.getFiltersExcludePageMacros();
	}

	public void setFiltersExcludePageMacros(String filtersExcludePageMacros) {
		config.setFiltersExcludePageMacros(filtersExcludePageMacros);
	}

	public String getFiltersExcludeAttachmentLabels() {
		return config.getFiltersExcludeAttachmentLabels();
	}

	public void setFiltersExcludeAttachmentLabels(String filtersExcludeAttachmentLabels) {
		config.setFiltersExcludeAttachmentLabels(filtersExcludeAttachmentLabels);
	}

	public String getFiltersExcludeAttachmentPatterns() {
		return config.getFiltersExcludeAttachmentPatterns();
	}

	public void setFiltersExcludeAttachmentPatterns(String filtersExcludeAttachmentPatterns) {
		config.setFiltersExcludeAttachmentPatterns(filtersExcludeAttachmentPatterns);
	}

	public boolean isIgnoreAttachmentsMacro() {
		return config.isIgnoreAttachmentsMacro();
	}

	public void setIgnoreAttachmentsMacro(boolean ignoreAttachmentsMacro) {
		config.setIgnoreAttachmentsMacro(ignoreAttachmentsMacro);
	}

	public boolean isIgnoreSpaceAttachmentsMacro() {
		return config.isIgnoreSpaceAttachmentsMacro();
	}

	public void setIgnoreSpaceAttachmentsMacro(boolean ignoreSpaceAttachmentsMacro) {
		config.setIgnoreSpaceAttachmentsMacro(ignoreSpaceAttachmentsMacro);
	}

	public boolean isIgnoreGalleryMacro() {
		return config.isIgnoreGalleryMacro();
	}

	public void setIgnoreGalleryMacro(boolean ignoreGalleryMacro) {
		config.setIgnoreGalleryMacro(ignoreGalleryMacro);
	}

	public boolean isIgnoreGliffyMacro() {
		return config.isIgnoreGliffyMacro();
	}

	public void setIgnoreGliffyMacro(boolean ignoreGliffyMacro) {
		config.setIgnoreGliffyMacro(ignoreGliffyMacro);
	}

	public boolean isIgnoreDrawioMacro() {
		return config.isIgnoreDrawioMacro();
	}

	public void setIgnoreDrawioMacro(boolean ignoreDrawioMacro) {
		config.setIgnoreDrawioMacro(ignoreDrawioMacro);
	}

	/**
	 * Tells the view whether to render editable fields; it is false only after doView.
	 */
	public boolean isEditMode() {
		return editMode;
	}
}
