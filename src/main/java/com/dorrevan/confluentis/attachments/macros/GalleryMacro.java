/*
 * Plain record of five public string fields, each filled by its own ParameterSetter.
 */
package com.dorrevan.confluentis.attachments.macros;

public class GalleryMacro {
	public String include;
	public String exclude;
	public String includeLabel;
	public String excludeLabel;
	public String page;
}
