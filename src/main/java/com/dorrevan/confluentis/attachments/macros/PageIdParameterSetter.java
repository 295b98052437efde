/*
 * Forwards each value to PageIdHolder.setPageId, so one setter class serves every record
 * implementing that interface.
 */
package com.dorrevan.confluentis.attachments.macros;

public class PageIdParameterSetter implements ParameterSetter {

	private final PageIdHolder pageIdHolder;

	public PageIdParameterSetter(PageIdHolder pageIdHolder) {
		this.pageIdHolder = pageIdHolder;
	}
	
	@Override
	public void setValue(String value) {
		pageIdHolder.setPageId(value);
	}
}
