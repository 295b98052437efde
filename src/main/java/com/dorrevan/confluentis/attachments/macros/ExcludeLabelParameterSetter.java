/*
 * Binds a GalleryMacro to ParameterSetter, so each setValue call writes the given string, null
 * included, into its excludeLabel field.
 */
package com.dorrevan.confluentis.attachments.macros;

public class ExcludeLabelParameterSetter implements ParameterSetter {
	
	private final GalleryMacro galleryMacro;

	public ExcludeLabelParameterSetter(GalleryMacro galleryMacro) {
		this.galleryMacro = galleryMacro;
	}
	
	@Override
	public void setValue(String value) {
		galleryMacro.excludeLabel = value;
	}
}
