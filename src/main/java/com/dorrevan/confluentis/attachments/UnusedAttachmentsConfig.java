/*
 * Holds the plugin's global settings for the unused-attachments scan as plain fields, and loads
 * and saves them as strings in a SAL PluginSettings store. getInstance or load reads every key
 * once, applying a per-key default or falling back to a deprecated key when the current key is
 * absent. The setters change only this in-memory copy, and nothing is persisted until save is
 * called. save writes every current key and deletes the deprecated ones, so after one save the
 * store holds only current keys. Flags are stored as the text "true" or "false", and list-like
 * settings as unparsed strings.
 */
package com.dorrevan.confluentis.attachments;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

public class UnusedAttachmentsConfig {
	
	private static final String SETTING_IGNORE_HISTORY = "ignore.history";
	/**
	 * Used only when the stored value is absent; a stored "false" still wins over this default.
	 */
	private static final boolean DEFAULT_IGNORE_HISTORY = true;
	
	private static final String SETTING_EXTENT_IGNORE_ARCHIVED_SPACES = "extent.ignore.archived.spaces";
	private static final String SETTING_EXTENT_INCLUDE_SPACE_KEYS = "extent.include.space.keys";
	private static final String SETTING_EXTENT_INCLUDE_SPACE_LABELS = "extent.include.space.labels";
	private static final String SETTING_EXTENT_EXCLUDE_SPACE_KEYS = "extent.exclude.space.keys";
	private static final String SETTING_EXTENT_EXCLUDE_SPACE_LABELS = "extent.exclude.space.labels";

	@Deprecated
	private static final String SETTING_IGNORE_ARCHIVED_SPACES = "ignore.archived.spaces";
	private static final String SETTING_FILTERS_IGNORE_ARCHIVED_SPACES = "filters.ignore.archived.spaces";
	
	@Deprecated
	private static final String SETTING_IGNORED_SPACES_LABELS = "ignored.spaces.labels";
	private static final String SETTING_FILTERS_EXCLUDE_SPACE_LABELS = "filters.exclude.space.labels";
	
	@Deprecated
	private static final String SETTING_IGNORED_PAGES_LABELS = "ignored.pages.labels";
	private static final String SETTING_FILTERS_EXCLUDE_PAGE_LABELS = "filters.exclude.page.labels";
	/**
	 * Page macros and attachment patterns have no deprecated counterpart, so load reads only the
	 * current key and yields null when it is absent.
	 */
	private static final String SETTING_FILTERS_EXCLUDE_PAGE_MACROS = "filters.exclude.page.macros";
	
	
	@Deprecated
	private static final String SETTING_IGNORED_ATTACHMENTS_LABELS = "ignored.attachments.labels";
	private static final String SETTING_FILTERS_EXCLUDE_ATTACHMENT_LABELS = "filters.exclude.attachment.labels";
	private static final String SETTING_FILTERS_EXCLUDE_ATTACHMENT_PATTERNS = "filters.exclude.attachment.patterns";
	
	/**
	 * The five macro flags share one pattern: a missing key gives the matching DEFAULT_ constant,
	 * and any present value is parsed with Boolean.parseBoolean.
	 */
	private static final String SETTING_IGNORE_ATTACHMENTS_MACRO = "ignore.attachments.macro";
	private static final boolean DEFAULT_IGNORE_ATTACHMENTS_MACRO = false;
	
	private static final String SETTING_IGNORE_SPACE_ATTACHMENTS_MACRO = "ignore.space.attachments.macro";
	private static final boolean DEFAULT_IGNORE_SPACE_ATTACHMENTS_MACRO = false;
	
	private static final String SETTING_IGNORE_GALLERY_MACRO = "ignore.gallery.macro";
	private static final boolean DEFAULT_IGNORE_GALLERY_MACRO = false;
	
	private static final String SETTING_IGNORE_GLIFFY_MACRO = "ignore.gliffy.macro";
	private static final boolean DEFAULT_IGNORE_GLIFFY_MACRO = false;
	
	private static final String SETTING_IGNORE_DRAWIO_MACRO = "ignore.drawio.macro";
	private static final boolean DEFAULT_IGNORE_DRAWIO_MACRO = false;
	
	/**
	 * Starts false, unlike DEFAULT_IGNORE_HISTORY, so an instance that never ran load reports
	 * false. load replaces it with true when the key is absent.
	 */
	private boolean ignoreHistory = false;
	
	/**
	 * extents
	 */
	private boolean extentIgnoreArchivedSpaces = false;
	/**
	 * The extent and filter string fields hold the stored text unchanged, with no splitting or
	 * validation in this class. They are null when the key is absent and no fallback applies.
	 */
	private String extentIncludeSpaceKeys;
	private String extentIncludeSpaceLabels;
	private String extentExcludeSpaceKeys;
	private String extentExcludeSpaceLabels;
	
	/**
	 * filters
	 */
	private boolean filtersIgnoreArchivedSpaces = false;
	private String filtersExcludeSpaceLabels;
	private String filtersExcludePageLabels;
	private String filtersExcludePageMacros;
	private String filtersExcludeAttachmentLabels;
	private String filtersExcludeAttachmentPatterns;
	/**
	 * The macro flags start at their defaults, so a fresh instance matches what load gives for an
	 * empty store.
	 */
	private boolean ignoreAttachmentsMacro = DEFAULT_IGNORE_ATTACHMENTS_MACRO;
	private boolean ignoreSpaceAttachmentsMacro = DEFAULT_IGNORE_SPACE_ATTACHMENTS_MACRO;
	private boolean ignoreGalleryMacro = DEFAULT_IGNORE_GALLERY_MACRO;
	private boolean ignoreGliffyMacro = DEFAULT_IGNORE_GLIFFY_MACRO;
	private boolean ignoreDrawioMacro = DEFAULT_IGNORE_DRAWIO_MACRO;
	
	
	/**
	 * Reads the global, not space-scoped, settings into a new instance on every call. Nothing is
	 * cached, so each call sees the store as it is now.
	 */
	public static final UnusedAttachmentsConfig getInstance(PluginSettingsFactory pluginSettingsFactory) {
		PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
		
		UnusedAttachmentsConfig config = new UnusedAttachmentsConfig();
		config.load(settings);
		return config;
	}
	
	/**
	 * Overwrites every field from the store, so values set earlier through setters are lost. Each
	 * read is cast to String, so a stored value of another type throws ClassCastException.
	 */
	public void load(PluginSettings settings) {
		String strIgnoreHistory = (String) settings.get(SETTING_IGNORE_HISTORY);		
		// Example: an absent key gives true, "false" gives false, and "TRUE" gives true because
		// parseBoolean ignores case.
		ignoreHistory = strIgnoreHistory == null ? DEFAULT_IGNORE_HISTORY : Boolean.parseBoolean(strIgnoreHistory);
		
		// extents
		String strExtentIgnoreArchivedSpaces = (String) settings.get(SETTING_EXTENT_IGNORE_ARCHIVED_SPACES);
		// This flag has no default or fallback. Boolean.parseBoolean(null) is false, so an absent
		// key means false.
		extentIgnoreArchivedSpaces = Boolean.parseBoolean(strExtentIgnoreArchivedSpaces);
		extentIncludeSpaceKeys = (String) settings.get(SETTING_EXTENT_INCLUDE_SPACE_KEYS);
		extentIncludeSpaceLabels = (String) settings.get(SETTING_EXTENT_INCLUDE_SPACE_LABELS);
		extentExcludeSpaceKeys = (String) settings.get(SETTING_EXTENT_EXCLUDE_SPACE_KEYS);
		extentExcludeSpaceLabels = (String) settings.get(SETTING_EXTENT_EXCLUDE_SPACE_LABELS);
		
		// filters
		String strFiltersIgnoreArchivedSpaces = (String) settings.get(SETTING_FILTERS_IGNORE_ARCHIVED_SPACES);
		// If the current key is absent, the deprecated one is read instead. If both are absent the
		// string stays null and parses to false.
		if (strFiltersIgnoreArchivedSpaces == null) {
			strFiltersIgnoreArchivedSpaces = (String) settings.get(SETTING_IGNORE_ARCHIVED_SPACES);
		}
		// Any text other than a case-insensitive "true", such as "yes" or "1", parses to false.
		filtersIgnoreArchivedSpaces = Boolean.parseBoolean(strFiltersIgnoreArchivedSpaces);
		
		filtersExcludeSpaceLabels = (String) settings.get(SETTING_FILTERS_EXCLUDE_SPACE_LABELS);
		// The same fallback applies to labels: the deprecated value is used only when the current
		// key returns null. A stored current value, even an empty string, hides the deprecated
		// one.
		if (filtersExcludeSpaceLabels == null) {
			filtersExcludeSpaceLabels = (String) settings.get(SETTING_IGNORED_SPACES_LABELS);
		}
		
		filtersExcludePageLabels = (String) settings.get(SETTING_FILTERS_EXCLUDE_PAGE_LABELS);
		if (filtersExcludePageLabels == null) {
			filtersExcludePageLabels = (String) settings.get(SETTING_IGNORED_PAGES_LABELS);
		}
		filtersExcludePageMacros = (String) settings.get(SETTING_FILTERS_EXCLUDE_PAGE_MACROS);
		
		filtersExcludeAttachmentLabels = (String) settings.get(SETTING_FILTERS_EXCLUDE_ATTACHMENT_LABELS);
		if (filtersExcludeAttachmentLabels == null) {
			filtersExcludeAttachmentLabels = (String) settings.get(SETTING_IGNORED_ATTACHMENTS_LABELS);
		}
		filtersExcludeAttachmentPatterns = (String) settings.get(SETTING_FILTERS_EXCLUDE_ATTACHMENT_PATTERNS);
		
		String strIgnoreAttachmentsMacro = (String) settings.get(SETTING_IGNORE_ATTACHMENTS_MACRO);
		// Example: an absent key gives DEFAULT_IGNORE_ATTACHMENTS_MACRO (false), and "true" gives
		// true.
		ignoreAttachmentsMacro = strIgnoreAttachmentsMacro == null ? DEFAULT_IGNORE_ATTACHMENTS_MACRO : Boolean.parseBoolean(strIgnoreAttachmentsMacro);
		
		String strIgnoreSpaceAttachmentsMacro = (String) settings.get(SETTING_IGNORE_SPACE_ATTACHMENTS_MACRO);
		ignoreSpaceAttachmentsMacro = strIgnoreSpaceAttachmentsMacro == null ? DEFAULT_IGNORE_SPACE_ATTACHMENTS_MACRO : Boolean.parseBoolean(strIgnoreSpaceAttachmentsMacro);
		
		String strIgnoreGalleryMacro = (String) settings.get(SETTING_IGNORE_GALLERY_MACRO);
		ignoreGalleryMacro = strIgnoreGalleryMacro == null ? DEFAULT_IGNORE_GALLERY_MACRO : Boolean.parseBoolean(strIgnoreGalleryMacro);
		
		String strIgnoreGliffyMacro = (String) settings.get(SETTING_IGNORE_GLIFFY_MACRO);
		ignoreGliffyMacro = strIgnoreGliffyMacro == null ? DEFAULT_IGNORE_GLIFFY_MACRO : Boolean.parseBoolean(strIgnoreGliffyMacro);
		
		String strIgnoreDrawioMacro= (String) settings.get(SETTING_IGNORE_DRAWIO_MACRO);
		ignoreDrawioMacro= strIgnoreDrawioMacro== null ? DEFAULT_IGNORE_DRAWIO_MACRO : Boolean.parseBoolean(strIgnoreDrawioMacro);
	}
	
	/**
	 * Writes every field under its current key whether or not it changed, and deletes the four
	 * deprecated keys.
	 */
	public void save(PluginSettings settings) {
		// String.valueOf writes "true" or "false", which load parses back to the same value, so a
		// save followed by a load round-trips each flag.
		settings.put(SETTING_IGNORE_HISTORY, String.valueOf(ignoreHistory));
		
		settings.put(SETTING_EXTENT_IGNORE_ARCHIVED_SPACES, String.valueOf(extentIgnoreArchivedSpaces));
		// String fields are written exactly as held, including null, with no trimming or
		// normalising.
		settings.put(SETTING_EXTENT_INCLUDE_SPACE_KEYS, extentIncludeSpaceKeys);
		settings.put(SETTING_EXTENT_INCLUDE_SPACE_LABELS, extentIncludeSpaceLabels);
		settings.put(SETTING_EXTENT_EXCLUDE_SPACE_KEYS, extentExcludeSpaceKeys);
		settings.put(SETTING_EXTENT_EXCLUDE_SPACE_LABELS, extentExcludeSpaceLabels);
		
		settings.put(SETTING_FILTERS_IGNORE_ARCHIVED_SPACES, String.valueOf(filtersIgnoreArchivedSpaces));
		// The current key was written just above, so the next load finds it and never consults the
		// deprecated key. Removing the deprecated key leaves a single source for the value.
		settings.remove(SETTING_IGNORE_ARCHIVED_SPACES);
		
		settings.put(SETTING_FILTERS_EXCLUDE_SPACE_LABELS, filtersExcludeSpaceLabels);
		settings.remove(SETTING_IGNORED_SPACES_LABELS);
		
		settings.put(SETTING_FILTERS_EXCLUDE_PAGE_LABELS, filtersExcludePageLabels);
		settings.remove(SETTING_IGNORED_PAGES_LABELS);
		
		settings.put(SETTING_FILTERS_EXCLUDE_PAGE_MACROS, filtersExcludePageMacros);
		
		settings.put(SETTING_FILTERS_EXCLUDE_ATTACHMENT_LABELS, filtersExcludeAttachmentLabels);
		settings.remove(SETTING_IGNORED_ATTACHMENTS_LABELS);
		
		settings.put(SETTING_FILTERS_EXCLUDE_ATTACHMENT_PATTERNS, filtersExcludeAttachmentPatterns);
		
		settings.put(SETTING_IGNORE_ATTACHMENTS_MACRO, String.valueOf(ignoreAttachmentsMacro));
		settings.put(SETTING_IGNORE_SPACE_ATTACHMENTS_MACRO, String.valueOf(ignoreSpaceAttachmentsMacro));
		settings.put(SETTING_IGNORE_GALLERY_MACRO, String.valueOf(ignoreGalleryMacro));
		settings.put(SETTING_IGNORE_GLIFFY_MACRO, String.valueOf(ignoreGliffyMacro));
		settings.put(SETTING_IGNORE_DRAWIO_MACRO, String.valueOf(ignoreDrawioMacro));
	}

	/**
	 * The accessors below read or change only this in-memory copy; a caller must invoke save to
	 * persist a change.
	 */
	public boolean isIgnoreHistory() {
		return ignoreHistory;
	}

	public void setIgnoreHistory(boolean ignoreHistory) {
		this.ignoreHistory = ignoreHistory;
	}

	/**
	 * The extent and filters archived-spaces flags are separate settings with separate keys, and
	 * only the filters one has a deprecated fallback.
	 */
	public boolean isExtentIgnoreArchivedSpaces() {
		return extentIgnoreArchivedSpaces;
	}

	public void setExtentIgnoreArchivedSpaces(boolean extentIgnoreArchivedSpaces) {
		this.extentIgnoreArchivedSpaces = extentIgnoreArchivedSpaces;
	}

	public String getExtentIncludeSpaceKeys() {
		return extentIncludeSpaceKeys;
	}

	public void setExtentIncludeSpaceKeys(String extentIncludeSpaceKeys) {
		this.extentIncludeSpaceKeys = extentIncludeSpaceKeys;
	}

	public String getExtentIncludeSpaceLabels() {
		return extentIncludeSpaceLabels;
	}

	public void setExtentIncludeSpaceLabels(String extentIncludeSpaceLabels) {
		this.extentIncludeSpaceLabels = extentIncludeSpaceLabels;
	}

	public String getExtentExcludeSpaceKeys() {
		return extentExcludeSpaceKeys;
	}

	public void setExtentExcludeSpaceKeys(String extentExcludeSpaceKeys) {
		this.extentExcludeSpaceKeys = extentExcludeSpaceKeys;
	}

	public String getExtentExcludeSpaceLabels() {
		return extentExcludeSpaceLabels;
	}

	public void setExtentExcludeSpaceLabels(String extentExcludeSpaceLabels) {
		this.extentExcludeSpaceLabels = extentExcludeSpaceLabels;
	}

	public boolean isFiltersIgnoreArchivedSpaces() {
		return filtersIgnoreArchivedSpaces;
	}

	public void setFiltersIgnoreArchivedSpaces(boolean filtersIgnoreArchivedSpaces) {
		this.filtersIgnoreArchivedSpaces = filtersIgnoreArchivedSpaces;
	}

	public String getFiltersExcludeSpaceLabels() {
		return filtersExcludeSpaceLabels;
	}

	public void setFiltersExcludeSpaceLabels(String filtersExcludeSpaceLabels) {
		this.filtersExcludeSpaceLabels = filtersExcludeSpaceLabels;
	}

	public String getFiltersExcludePageLabels() {
		return filtersExcludePageLabels;
	}

	public void setFiltersExcludePageLabels(String filtersExcludePageLabels) {
		this.filtersExcludePageLabels = filtersExcludePageLabels;
	}

	public String getFiltersExcludePageMacros() {
		return filtersExcludePageMacros;
	}

	public void setFiltersExcludePageMacros(String filtersExcludePageMacros) {
		this.filtersExcludePageMacros = filtersExcludePageMacros;
	}

	public String getFiltersExcludeAttachmentLabels() {
		return filtersExcludeAttachmentLabels;
	}

	public void setFiltersExcludeAttachmentLabels(String filtersExcludeAttachmentLabels) {
		this.filtersExcludeAttachmentLabels = filtersExcludeAttachmentLabels;
	}

	/**
	 * Returned as the raw stored string; this class does not parse the patterns.
	 */
	public String getFiltersExcludeAttachmentPatterns() {
		return filtersExcludeAttachmentPatterns;
	}

	public void setFiltersExcludeAttachmentPatterns(String filtersExcludeAttachmentPatterns) {
		this.filtersExcludeAttachmentPatterns = filtersExcludeAttachmentPatterns;
	}

	public boolean isIgnoreAttachmentsMacro() {
		return ignoreAttachmentsMacro;
	}

	public void setIgnoreAttachmentsMacro(boolean ignoreAttachmentsMacro) {
		this.ignoreAttachmentsMacro = ignoreAttachmentsMacro;
	}

	public boolean isIgnoreSpaceAttachmentsMacro() {
		return ignoreSpaceAttachmentsMacro;
	}

	public void setIgnoreSpaceAttachmentsMacro(boolean ignoreSpaceAttachmentsMacro) {
		this.ignoreSpaceAttachmentsMacro = ignoreSpaceAttachmentsMacro;
	}

	public boolean isIgnoreGalleryMacro() {
		return ignoreGalleryMacro;
	}

	public void setIgnoreGalleryMacro(boolean ignoreGalleryMacro) {
		this.ignoreGalleryMacro = ignoreGalleryMacro;
	}

	public boolean isIgnoreGliffyMacro() {
		return ignoreGliffyMacro;
	}

	public void setIgnoreGliffyMacro(boolean ignoreGliffyMacro) {
		this.ignoreGliffyMacro = ignoreGliffyMacro;
	}

	/**
	 * Like the other macro flags, this defaults to false and is persisted as "true" or "false"
	 * under ignore.drawio.macro.
	 */
	public boolean isIgnoreDrawioMacro() {
		return ignoreDrawioMacro;
	}

	public void setIgnoreDrawioMacro(boolean ignoreDrawioMacro) {
		this.ignoreDrawioMacro = ignoreDrawioMacro;
	}
}
