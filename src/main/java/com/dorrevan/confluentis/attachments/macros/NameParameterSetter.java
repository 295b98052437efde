/*
 * Binds a GliffyMacro to ParameterSetter, so each setValue call overwrites its name field with the
 * value.
 */
package com.dorrevan.confluentis.attachments.macros;

public class NameParameterSetter implements ParameterSetter {
	
	private final GliffyMacro gliffyMacro;

	public NameParameterSetter(GliffyMacro gliffyMacro) {
		this.gliffyMacro = gliffyMacro;
	}
	
	@Override
	public void setValue(String value) {
		gliffyMacro.name = value;
	}
}
