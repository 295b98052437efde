/*
 * Adapts a DrawioMacro to ParameterSetter, so each setValue call overwrites its diagramName with
 * the given value.
 */
package com.dorrevan.confluentis.attachments.macros;

public class DiagramNameParameterSetter implements ParameterSetter {
	
	private final DrawioMacro drawioMacro;

	public DiagramNameParameterSetter(DrawioMacro drawioMacro) {
		this.drawioMacro = drawioMacro;
	}
	
	@Override
	public void setValue(String value) {
		drawioMacro.diagramName = value;
	}
}
