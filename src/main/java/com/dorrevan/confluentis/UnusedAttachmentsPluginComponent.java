/*
 * Common contract for plugin components, each reporting a display name.
 */
package com.dorrevan.confluentis;

public interface UnusedAttachmentsPluginComponent {
	String getName();
}
