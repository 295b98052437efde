/*
 * Binds an AttachmentsMacro to ParameterSetter, so each setValue call writes the given string,
 * null included, into its patterns field.
 */
package com.dorrevan.confluentis.attachments.macros;

public class PatternsParameterSetter implements ParameterSetter {
	
	private final AttachmentsMacro attachmentsMacro;

	public PatternsParameterSetter(AttachmentsMacro attachmentsMacro) {
		this.attachmentsMacro = attachmentsMacro;
	}
	
	@Override
	public void setValue(String value) {
		attachmentsMacro.patterns = value;
	}
}
