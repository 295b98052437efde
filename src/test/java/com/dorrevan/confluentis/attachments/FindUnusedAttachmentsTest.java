/*
 * Builds spaces, pages, blog posts, comments, labels and attachments through the Confluence
 * managers, runs the manager's find job and checks the per-space results it saved. Each test
 * arranges content, may change the config with configure, and then calls find, which starts the
 * job and polls until it stops. It then reads the outcome back with unused and spacesWithUnused.
 * Config changes are saved to plugin settings and stay in effect for later finds in the same test,
 * so later steps build on the settings set before. Expected values are sorted sets, so order does
 * not matter.
 */
package com.dorrevan.confluentis.attachments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorrevan.confluentis.attachments.data.UnusedAttachmentsListData;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.labels.Labelable;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.thumbnail.ThumbnailManager;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.SpaceStatus;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.event.EventManager;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.ListResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;

/**
 * Runs the find job of DefaultUnusedAttachmentsManager over content built on the stand-in's
 * services and reads back what it saved.
 */
public class FindUnusedAttachmentsTest {
	private PageManager pageManager;
	private SpaceManager spaceManager;
	private LabelManager labelManager;
	private AttachmentManager attachmentManager;
	private PluginSettingsFactory pluginSettingsFactory;
	private DefaultUnusedAttachmentsManager manager;
	private final ConfluenceUser admin = new ConfluenceUser("admin", "admin", true);

	@Before
	public void setUp() {
		pageManager = new PageManager();
		spaceManager = new SpaceManager(pageManager);
		labelManager = new LabelManager(spaceManager);
		EventManager eventManager = new EventManager();
		attachmentManager = new AttachmentManager(pageManager, eventManager);
		ConfluenceIndexer indexer = new ConfluenceIndexer();
		pluginSettingsFactory = new PluginSettingsFactory();
		I18nResolver i18n = new I18nResolver(new ListResourceBundle() {
			@Override
			protected Object[][] getContents() {
				return new Object[0][];
			}
		});
		manager = new DefaultUnusedAttachmentsManager(new TransactionTemplate(), new SearchManager(pageManager, indexer),
				pageManager, spaceManager, labelManager, pageManager, attachmentManager, indexer, eventManager,
				new ThumbnailManager(), pluginSettingsFactory, new XhtmlContent(), i18n, new LongRunningTaskManager(),
				new BandanaManager());
	}

	@Test
	public void findSavesEachSpacesUnusedAttachmentsAndListsTheSpacesThatHaveSome() throws Exception {
		Page home = page(space("A"), "Home", image("used.png"));
		attach(home, "used.png", "unused.pdf");
		Page other = page(space("B"), "Other", link("b.png"));
		attach(other, "b.png");

		UnusedAttachmentsStatus status = find();

		assertTrue(status.success);
		// used.png is referenced by an image and b.png by a link, so only unused.pdf is left; B
		// still gets a saved result, an empty set rather than null, but is not listed.
		assertEquals(names("unused.pdf"), unused("A"));
		assertEquals(names(), unused("B"));
		assertEquals(names("A"), spacesWithUnused());
	}

	@Test
	public void referencesNameAnAttachmentOnTheScannedPageOrOnTheContentTheyName() throws Exception {
		Space a = space("A");
		Page p1 = page(a, "P1", image("own.png")
				+ "<ac:link><ri:attachment ri:filename=\"later.txt\"><ri:page ri:content-title=\"P2\"/></ri:attachment></ac:link>"
				+ "<ac:image><ri:attachment ri:filename=\"b.png\"><ri:page ri:space-key=\"B\" ri:content-title=\"PB\"/></ri:attachment></ac:image>"
				+ "<ac:link><ri:attachment ri:filename=\"post.png\"><ri:blog-post ri:content-title=\"News\" ri:posting-day=\"2024/03/05\"/></ri:attachment></ac:link>"
				+ "<ac:link><ri:attachment ri:filename=\"wrongday.png\"><ri:blog-post ri:content-title=\"News\" ri:posting-day=\"2024/03/06\"/></ri:attachment></ac:link>"
				+ "<ac:image><ri:attachment ri:filename=\"missing.png\"><ri:page ri:content-title=\"Nope\"/></ri:attachment></ac:image>"
				+ macro("view-file", param("name", "<ri:attachment ri:filename=\"param.pdf\"/>")));
		attach(p1, "own.png", "own-unused.png", "missing.png", "param.pdf");
		Page p2 = page(a, "P2", "");
		attach(p2, "later.txt", "by-comment.png");
		// A comment is read in the context of the page it is on.
		pageManager.createComment(p2, "<p>" + image("by-comment.png") + "</p>");
		// Month 2 is March in GregorianCalendar; the 14:30 posting time does not stop the day-only
		// reference "2024/03/05" from finding the post.
		BlogPost news = pageManager.createBlogPost(a, "News", "", new GregorianCalendar(2024, 2, 5, 14, 30).getTime());
		attach(news, "post.png", "wrongday.png");
		Page pb = page(space("B"), "PB", "");
		attach(pb, "b.png", "b-unused.png");

		assertTrue(find().success);

		// Traced: own.png, later.txt on P2, b.png on PB, post.png, param.pdf inside a view-file
		// parameter and by-comment.png are used. wrongday.png stays unused because no post exists
		// on 6 March. missing.png stays unused because its reference names the absent page Nope,
		// not P1.
		assertEquals(names("own-unused.png", "missing.png", "wrongday.png"), unused("A"));
		assertEquals(names("b-unused.png"), unused("B"));
		assertEquals(names("A", "B"), spacesWithUnused());
	}

	@Test
	public void macrosUseTheirAttachmentsUnlessTheirIgnoreFlagIsSet() throws Exception {
		Space a = space("A");
		Page other = page(a, "Other", "");
		attach(other, "o1.png", "o2.png", "o3.png", "list.pdf", "list2.pdf", "og", "og.png");
		// Attachments are taken by position in creation order: o1.png and o3.png get the label
		// show, and list.pdf gets keep.
		label(other.getAttachments().get(0), "show");
		label(other.getAttachments().get(2), "show");
		label(other.getAttachments().get(3), "keep");
		// The attachments macro nested in expand's rich-text body reads page Other through its
		// page parameter and keeps only files labelled keep or x, so list.pdf is used and
		// list2.pdf is not.
		Page m = page(a, "M", macro("attachments", param("patterns", ".*\\.pdf, "))
				+ macro("expand", param("title", "More") + "<ac:rich-text-body>" + macro("attachments", param("labels", "keep, x")
						+ param("page", "<ri:page ri:content-title=\"Other\"/>")) + "</ac:rich-text-body>")
				+ macro("space-attachments", param("space", "<ri:space ri:space-key=\"T\"/>"))
				+ macro("gliffy", param("name", "diag"))
				+ macro("gliffy", param("name", "og") + param("pageid", String.valueOf(other.getId())))
				+ macro("drawio", param("diagramName", "flow")));
		attach(m, "m.pdf", "m.pdfx", "diag", "diag.png", "flow", "flow.png");
		// The first gallery shows G's own thumbnailable files except g5.png and any labelled hide.
		// The second reads Other, skips the absent page Nope, and needs both an included name and
		// the show label.
		Page g = page(a, "G", macro("gallery", param("exclude", "g5.png") + param("excludeLabel", "hide"))
				+ macro("gallery", param("page", "Other, Nope") + param("include", "o1.png, o2.png") + param("includeLabel", "show")));
		attach(g, "g1.png", "g3.png", "g4.txt", "g5.png");
		// get(1) is g3.png, so only g1.png passes the first gallery's filters.
		label(g.getAttachments().get(1), "hide");
		// The page-macro filter: all of a page's attachments are used when a listed macro is on it
		// or on a comment on it.
		Page x = page(a, "X", macro("excerpt", param("hidden", "true")));
		attach(x, "x1.png", "x2.txt");
		Page y = page(a, "Y", macro("info", ""));
		attach(y, "y.png");
		Page z = page(a, "Z", "");
		attach(z, "z.png");
		pageManager.createComment(z, macro("toc", ""));
		Page s = page(space("S"), "S", macro("space-attachments", ""));
		attach(s, "s.png");
		Page t = page(space("T"), "T", "");
		attach(t, "t.png");
		// X and Z carry listed macros and Y's info macro is not listed; the spaces around toc
		// still match.
		configure(c -> c.setFiltersExcludePageMacros(" toc ,excerpt"));

		assertTrue(find().success);
		// With every macro followed, o1.png is used through the gallery, and og and og.png through
		// the gliffy page id. o3.png is labelled but not included, list2.pdf lacks keep, and
		// m.pdfx fails the full match. g3.png to g5.png are filtered out, and y.png sits on a page
		// whose macro is not listed.
		assertEquals(names("o2.png", "o3.png", "list2.pdf", "m.pdfx", "g3.png", "g4.txt", "g5.png", "y.png"), unused("A"));
		assertEquals(names(), unused("S"));
		assertEquals(names(), unused("T"));
		assertEquals(names("A"), spacesWithUnused());

		// With every ignore flag set, only the page-macro filter and plain references remain:
		// x1.png, x2.txt and z.png stay used, while every macro-shown file, including those of S
		// and T, becomes unused.
		configure(c -> {
			c.setIgnoreAttachmentsMacro(true);
			c.setIgnoreSpaceAttachmentsMacro(true);
			c.setIgnoreGalleryMacro(true);
			c.setIgnoreGliffyMacro(true);
			c.setIgnoreDrawioMacro(true);
		});
		assertTrue(find().success);
		assertEquals(names("o1.png", "o2.png", "o3.png", "list.pdf", "list2.pdf", "og", "og.png", "m.pdf", "m.pdfx",
				"diag", "diag.png", "flow", "flow.png", "g1.png", "g3.png", "g4.txt", "g5.png", "y.png"), unused("A"));
		assertEquals(names("s.png"), unused("S"));
		assertEquals(names("t.png"), unused("T"));
		assertEquals(names("A", "S", "T"), spacesWithUnused());
	}

	@Test
	public void earlierVersionsOfPagesAndBlogPostsCountOnlyWhenHistoryIsNotIgnored() throws Exception {
		Space a = space("A");
		// H's first version references old.png and its current one new.png; the blog post
		// references bold.png only in its first version.
		Page h = page(a, "H", image("old.png"));
		h.updateBody(image("new.png"));
		attach(h, "old.png", "new.png", "cold.png");
		BlogPost blog = pageManager.createBlogPost(a, "Blog", image("bold.png"), new GregorianCalendar(2024, 0, 1).getTime());
		blog.updateBody("<p/>");
		attach(blog, "bold.png");
		// A comment's earlier versions are never read.
		Comment comment = pageManager.createComment(h, image("cold.png"));
		comment.updateBody("<p/>");

		// With the history setting untouched, only current bodies are read, so old.png and
		// bold.png are unused.
		assertTrue(find().success);
		assertEquals(names("old.png", "bold.png", "cold.png"), unused("A"));

		configure(c -> c.setIgnoreHistory(false));
		assertTrue(find().success);
		// Reading history brings old.png and bold.png back into use; cold.png stays unused.
		assertEquals(names("cold.png"), unused("A"));
	}

	@Test
	public void extentChoosesTheSpacesScanned() throws Exception {
		for (String key : Arrays.asList("A", "B", "C", "D")) {
			attach(page(space(key), "Home", ""), key + ".png");
		}
		// Space labels go on the space description: B and C carry x, C also carries y, and D is
		// archived.
		label(spaceManager.getSpace("B").getDescription(), "x");
		label(spaceManager.getSpace("C").getDescription(), "x");
		label(spaceManager.getSpace("C").getDescription(), "y");
		spaceManager.getSpace("D").setSpaceStatus(SpaceStatus.ARCHIVED);

		// Included: the spaces both named and labelled.
		configure(c -> {
			c.setExtentIncludeSpaceKeys("A, B");
			c.setExtentIncludeSpaceLabels("x");
		});
		assertTrue(find().success);
		assertEquals(names("B"), spacesWithUnused());
		// A was named but not labelled, so it was never scanned and has no saved result at all,
		// which unused reports as null.
		assertEquals(null, unused("A"));

		// Excluded: the spaces named or labelled.
		configure(c -> {
			c.setExtentIncludeSpaceKeys(null);
			c.setExtentIncludeSpaceLabels(null);
			c.setExtentExcludeSpaceKeys("A");
			c.setExtentExcludeSpaceLabels("y");
		});
		assertTrue(find().success);
		// A is excluded by key and C by label y; archived D is still scanned, because archived
		// spaces are left out only by the flag set next.
		assertEquals(names("B", "D"), spacesWithUnused());

		// The include and exclude settings are cleared here because configure keeps whatever
		// earlier calls saved.
		configure(c -> {
			c.setExtentExcludeSpaceKeys(null);
			c.setExtentExcludeSpaceLabels(null);
			c.setExtentIgnoreArchivedSpaces(true);
		});
		assertTrue(find().success);
		// D is now left out as archived.
		assertEquals(names("A", "B", "C"), spacesWithUnused());

		// An included key that names no space is passed over.
		configure(c -> c.setExtentIncludeSpaceKeys("B, NOPE"));
		assertTrue(find().success);
		assertEquals(names("B"), spacesWithUnused());
	}

	@Test
	public void filtersLeaveAttachmentsOutOfTheResultButReferencesInFilteredSpacesStillCount() throws Exception {
		Space a = space("A");
		Page p = page(a, "P", "");
		// keep.png comes first, so get(0) labels it keep.
		attach(p, "keep.png", "x.log", "tmpfile", "a.logx", "plain.png", "ref.png");
		label(p.getAttachments().get(0), "keep");
		Page draft = page(a, "Draft", "");
		attach(draft, "d.png");
		label(draft, "draft");
		Space e = space("E");
		e.setSpaceStatus(SpaceStatus.ARCHIVED);
		// E is archived and filtered out of the results, yet its page's reference to ref.png on P
		// in space A still counts.
		attach(page(e, "E", "<ac:image><ri:attachment ri:filename=\"ref.png\"><ri:page ri:space-key=\"A\" ri:content-title=\"P\"/></ri:attachment></ac:image>"), "e.png");
		Space f = space("F");
		label(f.getDescription(), "nolist");
		attach(page(f, "F", ""), "f.png");
		configure(c -> {
			c.setFiltersIgnoreArchivedSpaces(true);
			c.setFiltersExcludeSpaceLabels("nolist");
			c.setFiltersExcludePageLabels("draft");
			c.setFiltersExcludeAttachmentLabels("keep");
			// The blank piece between the commas is skipped. ".*\\.log" must match whole names, so
			// x.log is left out but a.logx is listed, and tmp.* catches tmpfile.
			c.setFiltersExcludeAttachmentPatterns(".*\\.log, , tmp.*");
		});

		assertTrue(find().success);

		// d.png is left out through its page's draft label; E and F keep saved results that are
		// empty rather than null.
		assertEquals(names("a.logx", "plain.png"), unused("A"));
		assertEquals(names(), unused("E"));
		assertEquals(names(), unused("F"));
		assertEquals(names("A"), spacesWithUnused());
	}

	@Test
	public void bodyThatIsNotWellFormedFailsTheFindOnlyWhenItMustBeParsed() throws Exception {
		Space a = space("A");
		// Bodies holding no reference and no macro are not parsed.
		attach(page(a, "P", "<p>unclosed <b>bold</p>"), "u.png");
		// A null body is also skipped without parsing.
		page(a, "Empty", null);
		assertTrue(find().success);
		assertEquals(names("u.png"), unused("A"));
		// Kept to show below that a failed find does not replace the saved result.
		long resultTime = manager.loadUnusedAttachmentsSpacesOnly().getResultTime();

		// ri:attachment is closed by ac:image, so this body cannot be parsed and the whole find
		// fails.
		page(a, "Q", "<ac:image><ri:attachment ri:filename=\"u.png\"><ri:page ri:content-title=\"P\"/></ac:image>");
		UnusedAttachmentsStatus status = find();

		assertFalse(status.success);
		// The earlier result survives, with the same result time and the same unused set.
		assertEquals(resultTime, manager.loadUnusedAttachmentsSpacesOnly().getResultTime());
		assertEquals(names("u.png"), unused("A"));
	}

	private UnusedAttachmentsStatus find() throws InterruptedException {
		// Requires the job to be accepted, then polls the overall status every 10 ms for up to 10
		// s.
		assertTrue(manager.findUnusedAttachments(admin).accepted);
		long end = System.currentTimeMillis() + 10000;
		UnusedAttachmentsStatus status = manager.getStatus(null, null);
		while (status.inProgress && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			status = manager.getStatus(null, null);
		}
		assertFalse("The find did not end within 10 s", status.inProgress);
		return status;
	}

	/**
	 * The file names of the space's saved unused attachments, or null when the space has no saved
	 * result.
	 */
	private Set<String> unused(String spaceKey) {
		FindUnusedAttachmentsTaskResult result = manager.loadUnusedAttachmentsResult(spaceKey);
		if (result == null) {
			return null;
		}
		Set<String> names = names();
		// Ids are keyed by space id; a result with no entry for the space gives an empty set.
		Set<Long> ids = result.getUnusedAttachments().get(spaceManager.getSpace(spaceKey).getId());
		if (ids != null) {
			for (Long id : ids) {
				names.add(attachmentManager.getAttachment(id).getFileName());
			}
		}
		return names;
	}

	private Set<String> spacesWithUnused() {
		UnusedAttachmentsListData listData = manager.loadUnusedAttachmentsSpacesOnly();
		Set<String> keys = names();
		for (Long id : listData.getSpaces()) {
			keys.add(spaceManager.getSpace(id).getKey());
		}
		return keys;
	}

	private void configure(Consumer<UnusedAttachmentsConfig> change) {
		// Loads the saved config, applies the change and saves it back, so changes build on one
		// another within a test.
		UnusedAttachmentsConfig config = UnusedAttachmentsConfig.getInstance(pluginSettingsFactory);
		change.accept(config);
		config.save(pluginSettingsFactory.createGlobalSettings());
	}

	private Space space(String key) {
		return spaceManager.createSpace(key, key);
	}

	private Page page(Space space, String title, String body) {
		return pageManager.createPage(space, title, body);
	}

	private void attach(ContentEntityObject content, String... fileNames) {
		for (String fileName : fileNames) {
			attachmentManager.createAttachment(content, fileName, 10, null);
		}
	}

	private void label(Labelable labelable, String label) {
		labelManager.addLabel(labelable, label);
	}

	private static Set<String> names(String... names) {
		return new TreeSet<String>(Arrays.asList(names));
	}

	private static String image(String fileName) {
		return "<ac:image><ri:attachment ri:filename=\"" + fileName + "\"/></ac:image>";
	}

	private static String link(String fileName) {
		// The CDATA link body is text outside any parameter, so the visitor ignores it and only
		// the ri:attachment counts.
		return "<ac:link><ri:attachment ri:filename=\"" + fileName + "\"/><ac:plain-text-link-body><![CDATA[" + fileName
				+ "]]></ac:plain-text-link-body></ac:link>";
	}

	private static String macro(String name, String content) {
		// Builds storage-format markup with the ac and ri prefixes that the visitor matches.
		return "<ac:structured-macro ac:name=\"" + name + "\">" + content + "</ac:structured-macro>";
	}

	private static String param(String name, String value) {
		return "<ac:parameter ac:name=\"" + name + "\">" + value + "</ac:parameter>";
	}
}
