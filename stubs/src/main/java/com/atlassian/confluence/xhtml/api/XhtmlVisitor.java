// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import javax.xml.stream.events.XMLEvent;

public interface XhtmlVisitor {
	/** Returns whether the visitor wants the events that follow. */
	boolean handle(XMLEvent xmlEvent, ConversionContext context);
}
