// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

/** Parses a storage-format body with the JDK's StAX, the ac: and ri: prefixes declared around it. */
public class XhtmlContent {
	private static final String OPEN = "<xml xmlns:ac=\"http://atlassian.com/content\" xmlns:ri=\"http://atlassian.com/resource/identifier\">";

	public void handleXhtmlElements(String xhtml, ConversionContext context, List<? extends XhtmlVisitor> visitors)
			throws XhtmlException {
		XMLInputFactory factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		List<XhtmlVisitor> listening = new ArrayList<XhtmlVisitor>(visitors);
		try {
			XMLEventReader reader = factory.createXMLEventReader(new StringReader(OPEN + (xhtml == null ? "" : xhtml) + "</xml>"));
			while (reader.hasNext() && !listening.isEmpty()) {
				XMLEvent event = reader.nextEvent();
				listening.removeIf(visitor -> !visitor.handle(event, context));
			}
		} catch (XMLStreamException e) {
			throw new XhtmlException(e);
		}
	}
}
