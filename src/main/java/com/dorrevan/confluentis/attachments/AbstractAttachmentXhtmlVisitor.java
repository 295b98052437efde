/*
 * Walks the XML events of one storage-format body at a time and reports the attachments it finds
 * in use through four abstract callbacks that subclasses implement. handle keeps a small state
 * machine: a stack of open macros, the attachment reference being read, and the parameter text
 * being gathered. A document start resets that state, so one visitor can be reused across bodies.
 * A reference resolves when its ri:attachment element ends, and a macro when its structured-macro
 * element ends, both against the entity of the conversion context. Results go out as space ids
 * with attachment ids, attachment lists or whole spaces; the static helpers let callers skip
 * bodies that need no parsing and compile filename pattern lists.
 */
package com.dorrevan.confluentis.attachments;

import com.dorrevan.confluentis.attachments.macros.AttachmentReference;
import com.dorrevan.confluentis.attachments.macros.AttachmentsMacro;
import com.dorrevan.confluentis.attachments.macros.ContentTitleHolder;
import com.dorrevan.confluentis.attachments.macros.DiagramNameParameterSetter;
import com.dorrevan.confluentis.attachments.macros.DrawioMacro;
import com.dorrevan.confluentis.attachments.macros.ExcludeLabelParameterSetter;
import com.dorrevan.confluentis.attachments.macros.ExcludeParameterSetter;
import com.dorrevan.confluentis.attachments.macros.GalleryMacro;
import com.dorrevan.confluentis.attachments.macros.GliffyMacro;
import com.dorrevan.confluentis.attachments.macros.IncludeLabelParameterSetter;
import com.dorrevan.confluentis.attachments.macros.IncludeParameterSetter;
import com.dorrevan.confluentis.attachments.macros.LabelsParameterSetter;
import com.dorrevan.confluentis.attachments.macros.NameParameterSetter;
import com.dorrevan.confluentis.attachments.macros.PageIdParameterSetter;
import com.dorrevan.confluentis.attachments.macros.PageParameterSetter;
import com.dorrevan.confluentis.attachments.macros.ParameterSetter;
import com.dorrevan.confluentis.attachments.macros.PatternsParameterSetter;
import com.dorrevan.confluentis.attachments.macros.SpaceAttachmentsMacro;
import com.dorrevan.confluentis.attachments.macros.SpaceKeyHolder;
import com.dorrevan.confluentis.attachments.util.UnusedAttachmentsUtil;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.thumbnail.ThumbnailManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.xhtml.api.XhtmlVisitor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * Follows one storage-format body at a time and reports the attachments it uses: single references
 * (ri:attachment) and the attachments that the known macros show. The scanned content is the
 * entity of the conversion context; the per-body state is reset at each document start.
 */
public abstract class AbstractAttachmentXhtmlVisitor implements XhtmlVisitor {
	/**
	 * The prefix and the namespace are both kept because isElement accepts a name that matches
	 * either one.
	 */
	private static final String AC = "ac";
	private static final String AC_NAMESPACE = "http://atlassian.com/content";
	private static final String RI = "ri";
	private static final String RI_NAMESPACE = "http://atlassian.com/resource/identifier";

	/**
	 * The macro ignore flags are read each time a Macro is created; the page-macro filter list is
	 * parsed once, in the constructor.
	 */
	private final UnusedAttachmentsConfig config;
	private final SpaceManager spaceManager;
	private final PageManager pageManager;
	private final AttachmentManager attachmentManager;
	private final ThumbnailManager thumbnailManager;
	/**
	 * Names of macros whose presence marks all of the scanned entity's attachments as used;
	 * processMacro tests for null before using it.
	 */
	private final Set<String> excludePageMacros;

	/**
	 * The macros the current element is in, innermost first. A parameter value is collected only
	 * while parameterValue is set, and belongs to the innermost macro.
	 */
	private final Deque<Macro> macros = new ArrayDeque<Macro>();
	/**
	 * Non-null from the start of an ri:attachment element to its end; while it is set, nested
	 * ri:page, ri:blog-post and ri:space elements fill it instead of any macro.
	 */
	private AttachmentReference attachmentReference;
	/**
	 * Only meaningful while parameterValue is non-null; it is left as is after the parameter ends.
	 */
	private String parameterName;
	/**
	 * Non-null only between the start and end of an ac:parameter inside an open macro; every text
	 * event is appended, so split text and CDATA sections join into one value.
	 */
	private StringBuilder parameterValue;

	public AbstractAttachmentXhtmlVisitor(UnusedAttachmentsConfig config, SpaceManager spaceManager, PageManager pageManager, AttachmentManager attachmentManager, ThumbnailManager thumbnailManager) {
		this.config = config;
		this.spaceManager = spaceManager;
		this.pageManager = pageManager;
		this.attachmentManager = attachmentManager;
		this.thumbnailManager = thumbnailManager;
		this.excludePageMacros = UnusedAttachmentsUtil.getLabels(config.getFiltersExcludePageMacros());
	}

	/**
	 * Called once per resolved reference with the space of the content that holds the attachment,
	 * which can differ from the scanned content's space, as with ri:space-key="B".
	 */
	public abstract void processAttachmentReference(long spaceId, long attachmentId);

	/**
	 * Called when a macro shows attachments of the scanned entity itself; the list is already
	 * filtered by the macro's parameters and may be empty.
	 */
	public abstract void processSamePageAttachments(long spaceId, List<Attachment> attachments);

	/**
	 * Called when a macro shows attachments of another page, with that page's space id.
	 */
	public abstract void processOtherPageAttachments(long spaceId, List<Attachment> attachments);

	/**
	 * Called for a space-attachments macro, which marks a whole space as used.
	 */
	public abstract void processSpaceAttachments(long spaceId);

	/**
	 * False when the content can hold no attachment reference and no macro, so it need not be
	 * parsed.
	 */
	public static boolean toProcessXhtml(String content) {
		// A plain substring test: "<p>unclosed <b>bold</p>" holds neither marker, so it is never
		// parsed and its broken markup cannot fail a scan; null or blank content answers false.
		return content != null && content.trim().length() > 0
				&& (content.contains("ri:attachment") || content.contains("ac:structured-macro"));
	}

	/**
	 * Comma-separated regular expressions; blank ones are skipped.
	 */
	public static List<Pattern> compileFilenamePatterns(String patterns) {
		// Example: ".*\\.log, , tmp.*" splits into three pieces; the blank middle one is dropped
		// and two patterns are returned. An invalid expression throws PatternSyntaxException from
		// Pattern.compile.
		List<Pattern> compiledPatterns = new ArrayList<Pattern>();
		for (String pattern : patterns.split(",")) {
			pattern = pattern.trim();
			if (pattern.length() > 0) {
				compiledPatterns.add(Pattern.compile(pattern));
			}
		}
		return compiledPatterns;
	}

	@Override
	public boolean handle(XMLEvent xmlEvent, ConversionContext context) {
		if (xmlEvent.isStartDocument()) {
			// parameterName is not reset because it is read only while parameterValue is set.
			macros.clear();
			attachmentReference = null;
			parameterValue = null;
		} else if (xmlEvent.isStartElement()) {
			StartElement element = xmlEvent.asStartElement();
			QName name = element.getName();
			// Inside a reference the nested content names the reference's content; inside a macro
			// parameter it names the macro's.
			Object holder = attachmentReference != null ? attachmentReference : parameterValue != null ? macros.peek().macro : null;
			if (isElement(name, RI, RI_NAMESPACE, "attachment")) {
				// This branch does not look at the macro stack, so an ri:attachment inside any
				// macro parameter, such as the name parameter of a view-file macro, is read as a
				// plain reference.
				attachmentReference = new AttachmentReference();
				attachmentReference.fileName = getAttribute(element, RI, RI_NAMESPACE, "filename");
			} else if (isElement(name, RI, RI_NAMESPACE, "page") || isElement(name, RI, RI_NAMESPACE, "blog-post")) {
				if (holder instanceof ContentTitleHolder) {
					((ContentTitleHolder) holder).setContentTitle(getAttribute(element, RI, RI_NAMESPACE, "content-title"));
				}
				// This applies to a macro holder as well, so ri:space-key on a page element inside
				// a parameter sets the space of an attachments macro.
				setSpaceKey(holder, element);
				// Only references take a posting day; a macro that names a blog post gets its
				// title and space, but no day.
				if (holder instanceof AttachmentReference) {
					((AttachmentReference) holder).postingDay = getAttribute(element, RI, RI_NAMESPACE, "posting-day");
				}
			} else if (isElement(name, RI, RI_NAMESPACE, "space")) {
				setSpaceKey(holder, element);
			} else if (isElement(name, AC, AC_NAMESPACE, "structured-macro")) {
				macros.push(new Macro(getAttribute(element, AC, AC_NAMESPACE, "name")));
			} else if (isElement(name, AC, AC_NAMESPACE, "parameter") && !macros.isEmpty()) {
				parameterName = getAttribute(element, AC, AC_NAMESPACE, "name");
				parameterValue = new StringBuilder();
			}
		} else if (xmlEvent.isCharacters()) {
			// Text outside a parameter, such as a link body, is dropped.
			if (parameterValue != null) {
				parameterValue.append(xmlEvent.asCharacters().getData());
			}
		} else if (xmlEvent.isEndElement()) {
			QName name = xmlEvent.asEndElement().getName();
			// The reference resolves at its end rather than its start because its title, space and
			// posting day arrive in nested elements between the two tags.
			if (isElement(name, RI, RI_NAMESPACE, "attachment") && attachmentReference != null) {
				processAttachmentReference(getEntity(context), attachmentReference);
				attachmentReference = null;
			} else if (isElement(name, AC, AC_NAMESPACE, "parameter") && parameterValue != null) {
				// Setters are keyed by the exact, case-sensitive parameter name. An unknown name,
				// or any parameter of a macro that is not followed, finds no setter, and its value
				// is dropped. Values are trimmed, so " keep, x " arrives as "keep, x".
				ParameterSetter setter = macros.peek().setters.get(parameterName);
				if (setter != null) {
					setter.setValue(parameterValue.toString().trim());
				}
				parameterValue = null;
			} else if (isElement(name, AC, AC_NAMESPACE, "structured-macro") && !macros.isEmpty()) {
				// Macros are processed innermost first, as each one closes, and always against the
				// context's entity, so an attachments macro nested in an expand body reports for
				// the scanned content.
				processMacro(getEntity(context), macros.pop());
			}
		}
		// Every event answers true, so no event stops the visit.
		return true;
	}

	/**
	 * Without a content title, the reference names an attachment of the scanned entity. With one,
	 * the space comes from the reference, or else from the entity's space, and a posting day
	 * selects a blog post instead of a page. Example: posting-day "2024/03/05" parses with
	 * yyyy/MM/dd to midnight on 5 March, and getBlogPost looks up "News" on that day.
	 */
	private void processAttachmentReference(ContentEntityObject entity, AttachmentReference reference) {
		ContentEntityObject content = entity;
		if (reference.contentTitle != null) {
			String spaceKey = reference.spaceKey != null ? reference.spaceKey : getSpace(entity).getKey();
			if (reference.postingDay != null) {
				// Cleared first, so an unparseable day leaves no content and the reference reports
				// nothing.
				content = null;
				try {
					Calendar day = Calendar.getInstance();
					day.setTime(new SimpleDateFormat("yyyy/MM/dd").parse(reference.postingDay));
					content = pageManager.getBlogPost(spaceKey, reference.contentTitle, day);
				} catch (ParseException e) {
					// An unreadable posting day names no blog post.
				}
			} else {
				// A title that names no page leaves content null; nothing is reported, and there
				// is no fallback to the scanned entity.
				content = pageManager.getPage(spaceKey, reference.contentTitle);
			}
		}
		processNamedAttachment(content, reference.fileName);
	}

	private void processNamedAttachment(ContentEntityObject content, String fileName) {
		// Reports only when the content exists and holds an attachment of exactly that name.
		if (content != null && fileName != null) {
			Attachment attachment = attachmentManager.getAttachment(content, fileName);
			if (attachment != null) {
				processAttachmentReference(getSpace(content).getId(), attachment.getId());
			}
		}
	}

	/**
	 * Dispatches on the holder that the macro's setters filled; a macro that is not followed has a
	 * null holder and matches no branch. The page-macro filter at the end tests the macro name of
	 * every macro, followed or not.
	 */
	private void processMacro(ContentEntityObject entity, Macro macro) {
		if (macro.macro instanceof AttachmentsMacro) {
			AttachmentsMacro attachmentsMacro = (AttachmentsMacro) macro.macro;
			// With no content title, the macro lists the scanned entity's attachments; otherwise
			// it lists the titled page in the given space, or in the entity's space when none is
			// given. A missing page skips the macro.
			ContentEntityObject page = attachmentsMacro.contentTitle == null ? entity : pageManager.getPage(
					attachmentsMacro.spaceKey != null ? attachmentsMacro.spaceKey : getSpace(entity).getKey(), attachmentsMacro.contentTitle);
			if (page != null) {
				// An absent pattern parameter, or one made only of blanks and commas, lets every
				// file through. Otherwise a name must fully match one pattern, so ".*\\.pdf" takes
				// m.pdf but not m.pdfx.
				List<Pattern> patterns = attachmentsMacro.patterns == null ? null : compileFilenamePatterns(attachmentsMacro.patterns);
				// getNames answers null for an absent or empty labels parameter, which turns the
				// label test off; otherwise an attachment needs at least one of the labels.
				Set<String> labels = getNames(attachmentsMacro.labels);
				List<Attachment> attachments = new ArrayList<Attachment>();
				for (Attachment attachment : attachmentManager.getLatestVersionsOfAttachments(page)) {
					if ((patterns == null || patterns.isEmpty() || patterns.stream().anyMatch(pattern -> pattern.matcher(attachment.getFileName()).matches()))
							&& (labels == null || DefaultUnusedAttachmentsManager.hasAnyOfTheLabels(attachment, labels))) {
						attachments.add(attachment);
					}
				}
				processPageAttachments(entity, page, attachments);
			}
		} else if (macro.macro instanceof SpaceAttachmentsMacro) {
			String spaceKey = ((SpaceAttachmentsMacro) macro.macro).spaceKey;
			// With no space key, the macro shows its own space; a key that names no space reports
			// nothing.
			Space space = spaceKey == null ? getSpace(entity) : spaceManager.getSpace(spaceKey);
			if (space != null) {
				processSpaceAttachments(space.getId());
			}
		} else if (macro.macro instanceof GalleryMacro) {
			GalleryMacro galleryMacro = (GalleryMacro) macro.macro;
			// Each empty set comes back null, so its test below is skipped; a present set filters
			// by exact file name or by any matching label.
			Set<String> include = getNames(galleryMacro.include);
			Set<String> exclude = getNames(galleryMacro.exclude);
			Set<String> includeLabels = getNames(galleryMacro.includeLabel);
			Set<String> excludeLabels = getNames(galleryMacro.excludeLabel);
			Set<String> titles = getNames(galleryMacro.page);
			List<ContentEntityObject> pages = new ArrayList<ContentEntityObject>();
			// Titles are looked up only in the entity's space, and a title that names no page is
			// dropped. Example: "Other, Nope" with include "o1.png, o2.png" and includeLabel
			// "show" keeps Other only. There, o1.png, which has the label, is used; o2.png lacks
			// the label, and o3.png has it but is not included, so neither is used.
			if (titles == null) {
				pages.add(entity);
			} else {
				for (String title : titles) {
					ContentEntityObject page = pageManager.getPage(getSpace(entity).getKey(), title);
					if (page != null) {
						pages.add(page);
					}
				}
			}
			for (ContentEntityObject page : pages) {
				List<Attachment> attachments = new ArrayList<Attachment>();
				for (Attachment attachment : attachmentManager.getLatestVersionsOfAttachments(page)) {
					// A file the thumbnail manager cannot thumbnail is left out, whatever the
					// other parameters say.
					if (thumbnailManager.isThumbnailable(attachment)
							&& (include == null || include.contains(attachment.getFileName()))
							&& (exclude == null || !exclude.contains(attachment.getFileName()))
							&& (includeLabels == null || DefaultUnusedAttachmentsManager.hasAnyOfTheLabels(attachment, includeLabels))
							&& (excludeLabels == null || !DefaultUnusedAttachmentsManager.hasAnyOfTheLabels(attachment, excludeLabels))) {
						attachments.add(attachment);
					}
				}
				processPageAttachments(entity, page, attachments);
			}
		} else if (macro.macro instanceof GliffyMacro) {
			GliffyMacro gliffyMacro = (GliffyMacro) macro.macro;
			// Gliffy names its parameters name and pageid, while Drawio uses diagramName and
			// pageId; both resolve the same way.
			processDiagram(entity, gliffyMacro.pageId, gliffyMacro.name);
		} else if (macro.macro instanceof DrawioMacro) {
			DrawioMacro drawioMacro = (DrawioMacro) macro.macro;
			processDiagram(entity, drawioMacro.pageId, drawioMacro.diagramName);
		}
		// This runs after the branches above, so a listed macro that is also followed reports its
		// own selection first and then the entity's whole attachment list.
		if (excludePageMacros != null && excludePageMacros.contains(macro.name)) {
			processPageAttachments(entity, entity, attachmentManager.getLatestVersionsOfAttachments(entity));
		}
	}

	/**
	 * A diagram is kept as an attachment of its name, with its image beside it as name + ".png".
	 */
	private void processDiagram(ContentEntityObject entity, String pageId, String diagramName) {
		// An absent or empty page id keeps the scanned entity; a non-numeric one gives no page, so
		// nothing is reported. Example: name "diag" with no page id reports the entity's "diag"
		// and "diag.png" when they exist.
		ContentEntityObject page = entity;
		if (pageId != null && pageId.length() > 0) {
			try {
				page = pageManager.getAbstractPage(Long.parseLong(pageId));
			} catch (NumberFormatException e) {
				page = null;
			}
		}
		if (diagramName != null) {
			processNamedAttachment(page, diagramName);
			processNamedAttachment(page, diagramName + ".png");
		}
	}

	private void processPageAttachments(ContentEntityObject entity, ContentEntityObject page, List<Attachment> attachments) {
		// Ids are compared, not instances, so a page fetched again by title still counts as the
		// same page; the space id is always the listed page's own.
		if (page.getId() == entity.getId()) {
			processSamePageAttachments(getSpace(page).getId(), attachments);
		} else {
			processOtherPageAttachments(getSpace(page).getId(), attachments);
		}
	}

	private static ContentEntityObject getEntity(ConversionContext context) {
		return context.getPageContext().getEntity();
	}

	private static Space getSpace(ContentEntityObject content) {
		// Only pages, blog posts and comments yield a space here; any other entity gives null.
		return content instanceof AbstractPage ? ((AbstractPage) content).getSpace()
				: content instanceof Comment ? ((Comment) content).getSpace() : null;
	}

	private static void setSpaceKey(Object holder, StartElement element) {
		String spaceKey = getAttribute(element, RI, RI_NAMESPACE, "space-key");
		// A missing attribute leaves any earlier space key in place.
		if (holder instanceof SpaceKeyHolder && spaceKey != null) {
			((SpaceKeyHolder) holder).setSpaceKey(spaceKey);
		}
	}

	/**
	 * The comma-separated names, or null when there are none.
	 */
	private static Set<String> getNames(String value) {
		Set<String> names = UnusedAttachmentsUtil.getLabels(value);
		// Turning an empty set into null lets every caller use one null test to mean no filter.
		return names == null || names.isEmpty() ? null : names;
	}

	private static boolean isElement(QName name, String prefix, String namespace, String localPart) {
		// The local part must match, and then either the namespace URI or the prefix, so
		// ri:filename is found whether or not the parser resolved namespaces.
		return localPart.equals(name.getLocalPart()) && (namespace.equals(name.getNamespaceURI()) || prefix.equals(name.getPrefix()));
	}

	private static String getAttribute(StartElement element, String prefix, String namespace, String localPart) {
		// Answers the value of the first matching attribute, or null when there is none.
		Iterator<?> attributes = element.getAttributes();
		while (attributes.hasNext()) {
			Attribute attribute = (Attribute) attributes.next();
			if (isElement(attribute.getName(), prefix, namespace, localPart)) {
				return attribute.getValue();
			}
		}
		return null;
	}

	/**
	 * A macro being read: its name, the holder its known parameters fill (null for a macro that is
	 * not followed or whose ignore flag is set) and a setter per known parameter name.
	 */
	private class Macro {
		/**
		 * The ac:name value is kept even for macros that are not followed, because the page-macro
		 * filter tests it.
		 */
		private final String name;
		private Object macro;
		/**
		 * Empty for macros without known parameters; a space-attachments macro gets its key only
		 * from a nested element's space-key attribute, through setSpaceKey.
		 */
		private final Map<String, ParameterSetter> setters = new HashMap<String, ParameterSetter>();

		private Macro(String name) {
			this.name = name;
			// Names are compared exactly; a set ignore flag leaves macro null and setters empty,
			// so the macro counts only through the page-macro filter.
			if ("attachments".equals(name) && !config.isIgnoreAttachmentsMacro()) {
				AttachmentsMacro attachmentsMacro = new AttachmentsMacro();
				setters.put("patterns", new PatternsParameterSetter(attachmentsMacro));
				setters.put("labels", new LabelsParameterSetter(attachmentsMacro));
				macro = attachmentsMacro;
			} else if ("space-attachments".equals(name) && !config.isIgnoreSpaceAttachmentsMacro()) {
				macro = new SpaceAttachmentsMacro();
			} else if ("gallery".equals(name) && !config.isIgnoreGalleryMacro()) {
				GalleryMacro galleryMacro = new GalleryMacro();
				setters.put("include", new IncludeParameterSetter(galleryMacro));
				setters.put("exclude", new ExcludeParameterSetter(galleryMacro));
				setters.put("includeLabel", new IncludeLabelParameterSetter(galleryMacro));
				setters.put("excludeLabel", new ExcludeLabelParameterSetter(galleryMacro));
				setters.put("page", new PageParameterSetter(galleryMacro));
				macro = galleryMacro;
			} else if ("gliffy".equals(name) && !config.isIgnoreGliffyMacro()) {
				GliffyMacro gliffyMacro = new GliffyMacro();
				setters.put("name", new NameParameterSetter(gliffyMacro));
				setters.put("pageid", new PageIdParameterSetter(gliffyMacro));
				macro = gliffyMacro;
			} else if ("drawio".equals(name) && !config.isIgnoreDrawioMacro()) {
				DrawioMacro drawioMacro = new DrawioMacro();
				setters.put("diagramName", new DiagramNameParameterSetter(drawioMacro));
				setters.put("pageId", new PageIdParameterSetter(drawioMacro));
				macro = drawioMacro;
			}
		}
	}
}
