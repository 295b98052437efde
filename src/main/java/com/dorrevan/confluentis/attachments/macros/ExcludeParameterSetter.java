/*
 * Binds a GalleryMacro to ParameterSetter, so each setValue call overwrites its exclude field with
 * the given value.
 */
package com.dorrevan.confluentis.attachments.macros;

public class ExcludeParameterSetter implements ParameterSetter {
	
	private final GalleryMacro galleryMacro;

	public ExcludeParameterSetter(GalleryMacro galleryMacro) {
		this.galleryMacro = galleryMacro;
	}
	
	@Override
	public void setValue(String value) {
		galleryMacro.exclude = value;
	}
}
