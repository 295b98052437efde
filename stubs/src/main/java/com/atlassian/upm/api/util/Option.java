// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.upm.api.util;

import java.util.NoSuchElementException;

public final class Option<T> {
	private static final Option<Object> NONE = new Option<Object>();

	private Option() {
	}

	@SuppressWarnings("unchecked")
	public static <T> Option<T> none() {
		return (Option<T>) NONE;
	}

	public boolean isDefined() {
		return false;
	}

	public T get() {
		throw new NoSuchElementException("None");
	}
}
