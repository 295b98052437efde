/*
 * Holds a space key and name, and sorts spaces by name alone.
 */
package com.dorrevan.confluentis.attachments.data;

public class SpaceData implements Comparable<SpaceData> {
	private final String spaceKey;
	private final String spaceName;
	
	public SpaceData(String spaceKey, String spaceName) {
		this.spaceKey = spaceKey;
		this.spaceName = spaceName;
	}

	public String getSpaceKey() {
		return spaceKey;
	}

	public String getSpaceName() {
		return spaceName;
	}
	
    /**
     * The key is ignored, so two spaces with equal names compare as 0. A null name sorts first:
     * null against "Alpha" gives -1, and "Alpha" against null gives 1. Two non-null names use
     * String.compareTo, which is case-sensitive.
     */
    @Override
	public int compareTo(SpaceData spaceData) {
    	if (spaceData != null) {
	    	String spaceName2 = spaceData.getSpaceName();
	    	return (spaceName == null)
		    		? (spaceName2 == null) ? 0 : -1
		    		: (spaceName2 == null) ? 1 : spaceName.compareTo(spaceName2);
    	} else {
    		// A null argument counts as smaller, so any instance sorts after null.
    		return 1;
    	}
	}
}
