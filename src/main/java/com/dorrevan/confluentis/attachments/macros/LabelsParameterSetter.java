/*
 * Binds an AttachmentsMacro to ParameterSetter, so each setValue call writes the given string,
 * null included, into its labels field.
 */
package com.dorrevan.confluentis.attachments.macros;

public class LabelsParameterSetter implements ParameterSetter {
	
	private final AttachmentsMacro attachmentsMacro;

	public LabelsParameterSetter(AttachmentsMacro attachmentsMacro) {
		this.attachmentsMacro = attachmentsMacro;
	}
	
	@Override
	public void setValue(String value) {
		attachmentsMacro.labels = value;
	}
}
