/*
 * Single-method interface through which code can store a string parameter without knowing the
 * target record.
 */
package com.dorrevan.confluentis.attachments.macros;

public interface ParameterSetter {
	void setValue(String value);
}
