/*
 * Binds a GalleryMacro to ParameterSetter, so each setValue call overwrites its page field with
 * the value.
 */
package com.dorrevan.confluentis.attachments.macros;

public class PageParameterSetter implements ParameterSetter {
	
	private final GalleryMacro galleryMacro;

	public PageParameterSetter(GalleryMacro galleryMacro) {
		this.galleryMacro = galleryMacro;
	}
	
	@Override
	public void setValue(String value) {
		galleryMacro.page = value;
	}
}
