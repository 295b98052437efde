/*
 * Binds a GalleryMacro to ParameterSetter, so each setValue call overwrites its include field with
 * the given value.
 */
package com.dorrevan.confluentis.attachments.macros;

public class IncludeParameterSetter implements ParameterSetter {
	
	private final GalleryMacro galleryMacro;

	public IncludeParameterSetter(GalleryMacro galleryMacro) {
		this.galleryMacro = galleryMacro;
	}
	
	@Override
	public void setValue(String value) {
		galleryMacro.include = value;
	}
}
