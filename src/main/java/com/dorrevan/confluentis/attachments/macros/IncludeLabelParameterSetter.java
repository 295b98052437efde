/*
 * Binds a GalleryMacro to ParameterSetter, so each setValue call writes the given string, null
 * included, into its includeLabel field.
 */
package com.dorrevan.confluentis.attachments.macros;

public class IncludeLabelParameterSetter implements ParameterSetter {
	
	private final GalleryMacro galleryMacro;

	public IncludeLabelParameterSetter(GalleryMacro galleryMacro) {
		this.galleryMacro = galleryMacro;
	}
	
	@Override
	public void setValue(String value) {
		galleryMacro.includeLabel = value;
	}
}
