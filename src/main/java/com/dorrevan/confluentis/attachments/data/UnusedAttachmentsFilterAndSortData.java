/*
 * Mutable, serializable set of filter and sort settings for the unused-attachments list: space
 * key, page id, filter text, sort field, sort order and rows per page, all kept as strings.
 * getInstance and getValues convert between an instance and a map that uses the six property-name
 * constants as keys, so getInstance(getValues(x)) equals x. equals compares all six fields with
 * null-safe string equality. hashCode is cached, and every setter clears the cache, so the cached
 * value always matches the current fields.
 */
package com.dorrevan.confluentis.attachments.data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class UnusedAttachmentsFilterAndSortData implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * These six keys are the only map entries the two converters read or write. A renamed key
	 * breaks round trips with maps that were stored earlier.
	 */
	private static final String PROPERTY_SPACE_KEY = "spaceKey";
	private static final String PROPERTY_PAGE_ID = "pageId";
	private static final String PROPERTY_FILTER_TEXT = "filterText";
	private static final String PROPERTY_SORT_BY = "sortBy";
	private static final String PROPERTY_SORT_ORDER = "sortOrder";
	private static final String PROPERTY_ROWS_PER_PAGE = "rowsPerPage";

	private String spaceKey;
	private String pageId;
	private String filterText;
	private String sortBy;
	private String sortOrder;
	private String rowsPerPage;
	
	// Cached hash value, reset whenever a property changes
	private transient Integer hashCode;
	
	/**
	 * Returns null for a null map. A missing key leaves its field null, and a value that is not a
	 * String throws ClassCastException at the cast.
	 */
	public static UnusedAttachmentsFilterAndSortData getInstance(Map<String, Object> values) {
		UnusedAttachmentsFilterAndSortData instance = null;
		if (values != null) {
			instance = new UnusedAttachmentsFilterAndSortData();
			instance.setSpaceKey((String)values.get(PROPERTY_SPACE_KEY));
			instance.setPageId((String)values.get(PROPERTY_PAGE_ID));
			instance.setFilterText((String)values.get(PROPERTY_FILTER_TEXT));
			instance.setSortBy((String)values.get(PROPERTY_SORT_BY));
			instance.setSortOrder((String)values.get(PROPERTY_SORT_ORDER));
			instance.setRowsPerPage((String)values.get(PROPERTY_ROWS_PER_PAGE));
		}
		return instance;
	}
	
	/**
	 * Returns null for a null instance. Otherwise all six keys are always present, and null fields
	 * are stored as null values, which HashMap permits.
	 */
	public static Map<String, Object> getValues(UnusedAttachmentsFilterAndSortData instance) {
		Map<String, Object> values = null;
		if (instance != null) {
			values = new HashMap<String, Object>();
			values.put(PROPERTY_SPACE_KEY, instance.getSpaceKey());
			values.put(PROPERTY_PAGE_ID, instance.getPageId());
			values.put(PROPERTY_FILTER_TEXT, instance.getFilterText());
			values.put(PROPERTY_SORT_BY, instance.getSortBy());
			values.put(PROPERTY_SORT_ORDER, instance.getSortOrder());
			values.put(PROPERTY_ROWS_PER_PAGE, instance.getRowsPerPage());
		}
		return values;
	}
	
	
	public String getSpaceKey() {
		return spaceKey;
	}
	public void setSpaceKey(String spaceKey) {
		this.spaceKey = spaceKey;
		// Clearing the cache here keeps hashCode consistent with equals after any change. Every
		// other setter does the same.
		hashCode = null;
	}
	public String getPageId() {
		return pageId;
	}
	public void setPageId(String pageId) {
		this.pageId = pageId;
		hashCode = null;
	}
	public String getFilterText() {
		return filterText;
	}
	public void setFilterText(String filterText) {
		this.filterText = filterText;
		hashCode = null;
	}
	public String getSortBy() {
		return sortBy;
	}
	public void setSortBy(String sortBy) {
		this.sortBy = sortBy;
		hashCode = null;
	}
	public String getSortOrder() {
		return sortOrder;
	}
	public void setSortOrder(String sortOrder) {
		this.sortOrder = sortOrder;
		hashCode = null;
	}
	public String getRowsPerPage() {
		return rowsPerPage;
	}
	public void setRowsPerPage(String rowsPerPage) {
		this.rowsPerPage = rowsPerPage;
		hashCode = null;
	}
	
    /**
     * Equal only to another instance of this class whose six fields are each both null or equal
     * strings. Anything else, null included, gives false.
     */
    @Override
	public boolean equals(Object obj) {
        if (obj instanceof UnusedAttachmentsFilterAndSortData) {
        	UnusedAttachmentsFilterAndSortData filterAndSortData = (UnusedAttachmentsFilterAndSortData) obj;
        	
    		String spaceKey2 = filterAndSortData.getSpaceKey();
    		String pageId2 = filterAndSortData.getPageId();
    		String filterText2 = filterAndSortData.getFilterText();
    		String sortBy2 = filterAndSortData.getSortBy();
    		String sortOrder2 = filterAndSortData.getSortOrder();
    		String rowsPerPage2 = filterAndSortData.getRowsPerPage();
			// Each term treats two nulls as equal and one null as unequal, so "a" against null
			// fails but null against null passes.
			return ((spaceKey == null) ? (spaceKey2 == null) : (spaceKey2 != null && spaceKey2.equals(spaceKey)))
					&& ((pageId == null) ? (pageId2 == null) : (pageId2 != null && pageId2.equals(pageId)))
					&& ((filterText == null) ? (filterText2 == null) : (filterText2 != null && filterText2.equals(filterText)))
					&& ((sortBy == null) ? (sortBy2 == null) : (sortBy2 != null && sortBy2.equals(sortBy)))
					&& ((sortOrder == null) ? (sortOrder2 == null) : (sortOrder2 != null && sortOrder2.equals(sortOrder)))
					&& ((rowsPerPage == null) ? (rowsPerPage2 == null) : (rowsPerPage2 != null && rowsPerPage2.equals(rowsPerPage)));
        } else {
        	return false;
        }
	}

	/**
	 * Uses the same six fields as equals, so equal objects hash the same. The result is computed
	 * once and reused until a setter runs.
	 */
	@Override
	public int hashCode() {
    	if (hashCode == null) {
    		// The hash starts at 17 and, for each field, is multiplied by 31 before the field's
    		// hash is added, with 0 for null. With all six fields null this is 17 times 31 six
    		// times, wrapped by int overflow.
    		int hash = 17;
    		hash = 31 * hash + ((spaceKey == null) ? 0 : spaceKey.hashCode());
    		hash = 31 * hash + ((pageId == null) ? 0 : pageId.hashCode());
    		hash = 31 * hash + ((filterText == null) ? 0 : filterText.hashCode());
    		hash = 31 * hash + ((sortBy == null) ? 0 : sortBy.hashCode());
    		hash = 31 * hash + ((sortOrder == null) ? 0 : sortOrder.hashCode());
    		hash = 31 * hash + ((rowsPerPage == null) ? 0 : rowsPerPage.hashCode());
    		hashCode = hash;
    	}
    	return hashCode;
	}
}
