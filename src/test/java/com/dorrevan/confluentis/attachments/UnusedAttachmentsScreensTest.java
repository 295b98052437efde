/*
 * Tests the screens of the unused-attachments plugin end to end over HTTP, against a
 * ConfluenceHost loaded with sample content. Class setup starts the host on a free port and runs
 * one find through the REST resource, waiting until it finishes, so every test reads the same
 * stored result. Each call goes through request(), which sends Basic credentials, an optional
 * session cookie and an optional form body, and collects the status, body, cookie and Location
 * header into a Response; files() and counts() then read rows and totals out of the HTML. Tests
 * share that host, so what one changes (a creation date, a new space) stays for later tests, while
 * the settings test runs its own host so its saved settings and dropped result never reach the
 * shared one.
 */
package com.dorrevan.confluentis.attachments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubhost.ConfluenceHost;

/**
 * The four screens as the host serves them, over HTTP, after a find over the sample content.
 */
public class UnusedAttachmentsScreensTest {
	/**
	 * Sample content loaded by every host here; the file names, spaces, page refs and counts
	 * asserted below all come from it.
	 */
	private static final String SAMPLE = "stubs/sample-content.txt";
	/**
	 * user:password pairs, sent Base64-encoded as Basic credentials. The tests expect admin to be
	 * an application admin, alice to view and delete in DOC but be refused the admin screens, and
	 * bob to view DOC without delete rights and be refused MKT.
	 */
	private static final String ADMIN = "admin:admin";
	private static final String ALICE = "alice:alice";
	private static final String BOB = "bob:bob";
	/**
	 * LIST is the admin screen over all spaces, SPACE and PAGE the per-space and per-page screens,
	 * CONFIG the prefix for viewconfig, editconfig and saveconfig, and REST the base for starting
	 * a find and polling its status.
	 */
	private static final String LIST = "/admin/unusedattachments/search.action";
	private static final String SPACE = "/plugins/unusedattachments/space.action";
	private static final String PAGE = "/plugins/unusedattachments/page.action";
	private static final String CONFIG = "/admin/unusedattachments/";
	private static final String REST = "/rest/unusedattachments/1.0/";
	/**
	 * Form field names; the edit screen must render an input named after each one.
	 */
	private static final String[] CONFIG_PROPERTIES = {"ignoreHistory", "extentIgnoreArchivedSpaces", "extentIncludeSpaceKeys",
			"extentIncludeSpaceLabels", "extentExcludeSpaceKeys", "extentExcludeSpaceLabels", "filtersIgnoreArchivedSpaces",
			"filtersExcludeSpaceLabels", "filtersExcludePageLabels", "filtersExcludePageMacros", "filtersExcludeAttachmentLabels",
			"filtersExcludeAttachmentPatterns", "ignoreAttachmentsMacro", "ignoreSpaceAttachmentsMacro", "ignoreGalleryMacro",
			"ignoreGliffyMacro", "ignoreDrawioMacro"};

	/**
	 * Shared by every test and started once, so changes made through it, such as poster's date or
	 * the NEW space, persist for the tests that run after.
	 */
	private static ConfluenceHost host;
	/**
	 * The port host.start(0) returns, which get() uses for every request to the shared host.
	 */
	private static int port;

	@BeforeClass
	public static void startAndFind() throws Exception {
		host = new ConfluenceHost(SAMPLE);
		port = host.start(0);
		// The find must be finished before any test, because the screens only show "Result of" and
		// rows once a result exists.
		find(port);
	}

	@AfterClass
	public static void stop() throws Exception {
		host.stop();
	}

	@Test
	public void adminScreenListsTheUnusedAttachmentsOfAllSpaces() throws Exception {
		// An explicit sort by file name ascending makes the row order fixed, so the list can be
		// compared exactly.
		Response list = get(ADMIN, LIST + "?sortBy=filename&sortOrder=asc", null);
		assertEquals(200, list.code);
		assertEquals(Arrays.asList("draft.docx", "flyer.pdf", "memo.txt", "notes.txt", "old-logo.png", "poster.png", "readme.txt",
				"release.pdf"), files(list));
		// Eight rows match no filter, so filtered and total counts are equal.
		assertEquals("8 of 8", counts(list));
		assertTrue(list.body.contains("<td>Documentation</td><td>Home</td><td class=\"ua-file\">old-logo.png</td><td>Previous logo</td>"));
		// The stand-in's licence manager has no licence.
		assertTrue(list.body.contains("Confluentis Unused Attachments has no licence."));
		assertTrue(list.body.contains("Result of "));
		assertTrue(list.body.contains("data-in-progress=\"false\""));
		assertTrue(list.body.contains("<option value=\"DOC\">Documentation</option>"));
		assertTrue(list.body.contains("<option value=\"MKT\">Marketing</option>"));
		assertFalse(list.body.contains("value=\"ARC\""));
		for (String id : new String[] {"ua-find", "ua-cancel-find", "ua-notify", "ua-delete-selected", "ua-delete-all", "ua-cancel-delete"}) {
			assertTrue(id, list.body.contains("id=\"" + id + "\""));
		}
		// One select box per listed row, matching the eight file names above.
		assertEquals(8, occurrences(list.body, "class=\"ua-select\""));
		assertTrue(list.body.contains("unusedattachments.js\"></script>"));
	}

	@Test
	public void spaceScreenListsTheUnusedAttachmentsOfItsSpace() throws Exception {
		Response space = get(ADMIN, SPACE + "?key=MKT&spaceKey=MKT&sortBy=filename&sortOrder=asc", null);
		assertEquals(200, space.code);
		assertTrue(space.body.contains("<h1>Unused attachments in Marketing</h1>"));
		assertEquals(Arrays.asList("flyer.pdf", "poster.png"), files(space));
		assertEquals("2 of 2", counts(space));
		assertTrue(space.body.contains(", the latest result."));
		assertTrue(space.body.contains("data-space-key=\"MKT\""));
		assertTrue(space.body.contains("has no licence."));
		// The space screen offers no button to start a find; only the admin list does.
		assertFalse(space.body.contains("id=\"ua-find\""));
	}

	@Test
	public void pageScreenListsOnlyThePagesOwnUnusedAttachments() throws Exception {
		// id() maps a sample ref name to the content id the host gave it.
		Response home = get(ADMIN, PAGE + "?pageId=" + id("home") + "&sortBy=filename&sortOrder=asc", null);
		assertEquals(200, home.code);
		assertTrue(home.body.contains("<h1>Unused attachments of Home</h1>"));
		assertEquals(Arrays.asList("draft.docx", "old-logo.png"), files(home));
		assertEquals("2 of 2", counts(home));
		assertTrue(home.body.contains(", the latest result."));
		assertTrue(home.body.contains("data-page-id=\"" + id("home") + "\""));
		assertEquals(Collections.singletonList("memo.txt"), files(get(ADMIN, PAGE + "?pageId=" + id("files"), null)));
		// A page with no unused attachments of its own yields an empty list and still renders.
		assertEquals(Collections.emptyList(), files(get(ADMIN, PAGE + "?pageId=" + id("assets"), null)));
	}

	@Test
	public void settingsScreenShowsEveryPropertyReadOnlyAndEditsThemInAForm() throws Exception {
		Response view = get(ADMIN, CONFIG + "viewconfig.action", null);
		assertEquals(200, view.code);
		// The view screen is read-only: no inputs and no form, only a link to the edit screen.
		assertFalse(view.body.contains("<input"));
		assertFalse(view.body.contains("<form"));
		assertTrue(view.body.contains("href=\"/admin/unusedattachments/editconfig.action\""));
		// By default history is ignored and no macro is.
		assertTrue(view.body.contains("Ignore earlier versions of content</th><td>Yes</td>"));
		assertTrue(view.body.contains("Gallery macro</th><td>No</td>"));
		Response edit = get(ADMIN, CONFIG + "editconfig.action", null);
		assertEquals(200, edit.code);
		assertTrue(edit.body.contains("<form method=\"post\" action=\"/admin/unusedattachments/saveconfig.action\">"));
		for (String property : CONFIG_PROPERTIES) {
			assertTrue(property, edit.body.contains("name=\"" + property + "\""));
		}
		// A true boolean renders as a checked box, while a false one closes right after its value,
		// as ignoreGalleryMacro shows.
		assertTrue(edit.body.contains("name=\"ignoreHistory\" value=\"true\" checked>"));
		assertTrue(edit.body.contains("name=\"ignoreGalleryMacro\" value=\"true\">"));
		assertEquals(403, get(ALICE, CONFIG + "viewconfig.action", null).code);
		// Saving is refused to a non-admin even as a GET, before any form is read.
		assertEquals(403, get(ALICE, CONFIG + "saveconfig.action", null).code);
	}

	@Test
	public void listsFilterSortAndPage() throws Exception {
		// The text matches file names, titles and comments: release.pdf's comment is "Release notes".
		Response filtered = get(ADMIN, LIST + "?filterText=notes&sortBy=filename&sortOrder=asc", null);
		assertEquals(Arrays.asList("notes.txt", "release.pdf"), files(filtered));
		assertEquals("2 of 8", counts(filtered));
		assertTrue(filtered.body.contains("name=\"filterText\" value=\"notes\""));
		// The filter applies on the space screen as well, limited to that space's rows.
		assertEquals(Collections.singletonList("notes.txt"), files(get(ADMIN, SPACE + "?key=DOC&spaceKey=DOC&filterText=meeting", null)));

		assertEquals(Arrays.asList("release.pdf", "readme.txt", "poster.png", "old-logo.png", "notes.txt", "memo.txt", "flyer.pdf",
				"draft.docx"), files(get(ADMIN, LIST + "?sortBy=filename&sortOrder=desc", null)));
		Response bySize = get(ADMIN, LIST + "?sortBy=filesize&sortOrder=asc", null);
		assertEquals(Arrays.asList("readme.txt", "notes.txt", "memo.txt", "old-logo.png", "draft.docx", "release.pdf", "flyer.pdf",
				"poster.png"), files(bySize));
		assertTrue(bySize.body.contains("<option value=\"filesize\" selected>"));
		assertTrue(bySize.body.contains("<option value=\"asc\" selected>"));
		List<String> descending = files(get(ADMIN, LIST + "?sortBy=filesize&sortOrder=desc", null));
		Collections.reverse(descending);
		// Descending by size must be the exact reverse of ascending.
		assertEquals(files(bySize), descending);
		// Moving poster's creation date to the epoch makes it the oldest row: first of eight
		// ascending and index 7 descending. The change stays in the shared host.
		host.refs.get("poster").setCreationDate(new Date(0));
		assertEquals("poster.png", files(get(ADMIN, LIST + "?sortBy=creationdate&sortOrder=asc", null)).get(0));
		assertEquals("poster.png", files(get(ADMIN, LIST + "?sortBy=creationdate&sortOrder=desc", null)).get(7));

		// Pages are numbered from 1: with 3 rows per page, 8 rows split 3, 3, 2, so page 3 holds
		// the 7th and 8th names, readme.txt and release.pdf. Counts stay at 8 of 8 because paging
		// does not filter.
		Response last = get(ADMIN, LIST + "?sortBy=filename&sortOrder=asc&rowsPerPage=3&pageIndex=3", null);
		assertEquals(Arrays.asList("readme.txt", "release.pdf"), files(last));
		assertEquals("8 of 8", counts(last));
		assertTrue(last.body.contains("Page 3 of 3:\n<a href=\"?pageIndex=1\">1</a> <a href=\"?pageIndex=2\">2</a> <strong>3</strong> </p>"));
		// DOC has six unused files; with 4 rows per page and the name sort, page 2 holds names 5
		// and 6. The pager links keep the key parameter, escaped as &amp; in HTML.
		Response second = get(ADMIN, SPACE + "?key=DOC&spaceKey=DOC&sortBy=filename&rowsPerPage=4&pageIndex=2", null);
		assertEquals(Arrays.asList("readme.txt", "release.pdf"), files(second));
		assertTrue(second.body.contains("<a href=\"?key=DOC&amp;pageIndex=1\">1</a>"));
		// A page index past the end lists nothing, and the counts stay.
		Response pastEnd = get(ADMIN, LIST + "?rowsPerPage=3&pageIndex=4", null);
		assertEquals(Collections.emptyList(), files(pastEnd));
		assertEquals("8 of 8", counts(pastEnd));
	}

	@Test
	public void sessionKeepsTheLastFilterSortAndRowsPerPage() throws Exception {
		// "txt" matches three files; by size descending the first page of two rows is memo.txt
		// then notes.txt.
		Response first = get(ADMIN, LIST + "?filterText=txt&sortBy=filesize&sortOrder=desc&rowsPerPage=2", null);
		assertEquals(Arrays.asList("memo.txt", "notes.txt"), files(first));
		// Only pageIndex is sent; the cookie from the first response carries the filter, sort and
		// rows per page, so page 2 holds the third txt file and the count reads 3 of 8.
		Response again = get(ADMIN, LIST + "?pageIndex=2", first.cookie);
		assertEquals(Collections.singletonList("readme.txt"), files(again));
		assertEquals("3 of 8", counts(again));
		assertTrue(again.body.contains("name=\"filterText\" value=\"txt\""));
		assertTrue(again.body.contains("name=\"rowsPerPage\" size=\"4\" value=\"2\""));
		// The other screens share the session's filter; an empty parameter clears it.
		assertEquals(Arrays.asList("memo.txt", "notes.txt"), files(get(ADMIN, SPACE + "?key=DOC&spaceKey=DOC", first.cookie)));
		assertEquals("6 of 6", counts(get(ADMIN, SPACE + "?key=DOC&spaceKey=DOC&filterText=&rowsPerPage=", first.cookie)));
		// Another session starts afresh.
		assertEquals("8 of 8", counts(get(ADMIN, LIST, null)));
	}

	@Test
	public void spaceOutsideTheResult() throws Exception {
		// Created after the class-level find, so the stored result never examined this space.
		host.spaceManager.createSpace("NEW", "New space");
		// The admin list falls back to all spaces for a space the result never examined.
		Response all = get(ADMIN, LIST + "?spaceKey=NEW", null);
		assertEquals("8 of 8", counts(all));
		assertFalse(all.body.contains("value=\"NEW\""));
		// Its space screen has no result; ARC was examined and has nothing unused.
		Response never = get(ADMIN, SPACE + "?key=NEW&spaceKey=NEW", null);
		assertEquals(200, never.code);
		assertTrue(never.body.contains("No result yet."));
		assertEquals(Collections.emptyList(), files(never));
		Response examined = get(ADMIN, SPACE + "?key=ARC&spaceKey=ARC", null);
		assertTrue(examined.body.contains("Result of "));
		// ARC was examined, so its screen shows a result, but it has no unused attachments.
		assertEquals("0 of 0", counts(examined));
		// A key of no space lists nothing on the admin screen.
		assertEquals("0 of 0", counts(get(ADMIN, LIST + "?spaceKey=NONE", null)));
	}

	@Test
	public void deletingIsOfferedToAdminsAndGrantedUsersOnly() throws Exception {
		// Each user opens the DOC space screen and the home page screen; admin and alice get every
		// delete control and the row boxes, bob gets none, and all three see old-logo.png.
		for (String user : new String[] {ADMIN, ALICE, BOB}) {
			for (String path : new String[] {SPACE + "?key=DOC&spaceKey=DOC", PAGE + "?pageId=" + id("home")}) {
				Response screen = get(user, path, null);
				assertEquals(user + path, 200, screen.code);
				boolean canDelete = !user.equals(BOB);
				assertEquals(user + path, canDelete, screen.body.contains("id=\"ua-delete-selected\""));
				assertEquals(user + path, canDelete, screen.body.contains("id=\"ua-delete-all\""));
				assertEquals(user + path, canDelete, screen.body.contains("id=\"ua-cancel-delete\""));
				assertEquals(user + path, canDelete, screen.body.contains("class=\"ua-select\""));
				assertTrue(user + path, files(screen).contains("old-logo.png"));
			}
		}
		// Viewing needs the space's view permission, the admin screens application admin.
		assertEquals(403, get(BOB, SPACE + "?key=MKT&spaceKey=MKT", null).code);
		// alice may not view the page behind the "campaign" ref, and the admin list needs
		// application admin.
		assertEquals(403, get(ALICE, PAGE + "?pageId=" + id("campaign"), null).code);
		assertEquals(403, get(ALICE, LIST, null).code);
	}

	@Test
	public void settingsAreRefusedWhileATaskRunsThenSavedWithTheDeprecatedKeysMigrated() throws Exception {
		// A second host from the same sample, with its own port, settings and result; it is
		// stopped in finally even when an assertion fails.
		ConfluenceHost other = new ConfluenceHost(SAMPLE);
		try {
			int otherPort = other.start(0);
			PluginSettings settings = other.getBean(PluginSettingsFactory.class).createGlobalSettings();
			// Deprecated keys written before the find; the edit screen must show them under the
			// new property names.
			settings.put("ignored.spaces.labels", "obsolete");
			settings.put("ignore.archived.spaces", "true");
			find(otherPort);
			UnusedAttachmentsManager manager = other.getBean(UnusedAttachmentsManager.class);
			Response edit = request(otherPort, "GET", CONFIG + "editconfig.action", ADMIN, null, null);
			assertTrue(edit.body.contains("name=\"filtersExcludeSpaceLabels\" value=\"obsolete\""));
			assertTrue(edit.body.contains("name=\"filtersIgnoreArchivedSpaces\" value=\"true\" checked>"));
			// ignoreHistory is left out of the form, so it is saved as false;
			// extentExcludeSpaceKeys sets a new value to check.
			String form = "filtersExcludeSpaceLabels=obsolete&filtersIgnoreArchivedSpaces=true&extentExcludeSpaceKeys=ARC";

			// A find kept from saving its result (the manager's lock) runs while the form is sent.
			synchronized (manager) {
				manager.findUnusedAttachments(other.userManager.getUser("admin"));
				// Sent while the find is still in progress: the answer is 200 with an error and
				// the submitted values shown again, and the stored settings, deprecated key
				// included, stay untouched.
				Response refused = request(otherPort, "POST", CONFIG + "saveconfig.action", ADMIN, null, form);
				assertEquals(200, refused.code);
				assertTrue(refused.body.contains("<p class=\"error\">A find or delete task is in progress. Try again when it has finished.</p>"));
				assertTrue(refused.body.contains("name=\"extentExcludeSpaceKeys\" value=\"ARC\""));
				assertNull(settings.get("extent.exclude.space.keys"));
				assertEquals("obsolete", settings.get("ignored.spaces.labels"));
			}
			// Leaving the synchronized block lets the find save its result; the wait polls until
			// the status reports it done.
			waitForFind(otherPort);
			// A result exists before the save, so its absence afterwards shows the save dropped
			// it.
			assertTrue(manager.loadUnusedAttachmentsSpacesOnly() != null);

			// Unchecked boxes are not sent, so ignoreHistory is saved false.
			Response saved = request(otherPort, "POST", CONFIG + "saveconfig.action", ADMIN, null, form);
			// A successful save redirects to the view screen; request() does not follow redirects,
			// so the 302 and its Location are visible.
			assertEquals(302, saved.code);
			assertTrue(saved.location.endsWith("/admin/unusedattachments/viewconfig.action"));
			assertEquals("obsolete", settings.get("filters.exclude.space.labels"));
			assertNull(settings.get("ignored.spaces.labels"));
			assertEquals("true", settings.get("filters.ignore.archived.spaces"));
			assertNull(settings.get("ignore.archived.spaces"));
			assertEquals("ARC", settings.get("extent.exclude.space.keys"));
			assertEquals("false", settings.get("ignore.history"));
			// The result found under the old settings is dropped.
			assertNull(manager.loadUnusedAttachmentsSpacesOnly());
			Response view = request(otherPort, "GET", CONFIG + "viewconfig.action", ADMIN, null, null);
			assertTrue(view.body.contains("Leave out the spaces with these keys</th><td>ARC</td>"));
			assertTrue(view.body.contains("Ignore earlier versions of content</th><td>No</td>"));
			assertTrue(view.body.contains("In spaces with these labels</th><td>obsolete</td>"));
		} finally {
			other.stop();
		}
	}

	/** Starts a find through the REST resource as admin and waits until it is done. */
	private static void find(int port) throws Exception {
		// The PUT response must report the find as accepted before waiting makes sense.
		assertTrue(request(port, "PUT", REST + "findunusedattachments", ADMIN, null, null).body.contains("\"accepted\":true"));
		waitForFind(port);
	}

	private static void waitForFind(int port) throws Exception {
		// Ten-second deadline, polling every 20 ms; the assertion fails the test if the find is
		// still running past it.
		long end = System.currentTimeMillis() + 10000;
		while (request(port, "GET", REST + "unusedattachmentsstatus", ADMIN, null, null).body.contains("\"inProgress\":true")) {
			assertTrue("The find is still running", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	private static long id(String ref) {
		return host.refs.get(ref).getId();
	}

	private static Response get(String user, String path, String cookie) throws IOException {
		return request(port, "GET", path, user, cookie, null);
	}

	private static Response request(int port, String method, String path, String user, String cookie, String form) throws IOException {
		// Every request targets localhost on the given port, so the same helper serves the shared
		// host and the second one.
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
		connection.setRequestMethod(method);
		// Redirects are left unfollowed so callers can check the status and Location header
		// themselves.
		connection.setInstanceFollowRedirects(false);
		// Basic credentials are the Base64 of the "user:password" string, in UTF-8.
		connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
		connection.setRequestProperty("Accept", "application/json, text/html");
		if (cookie != null) {
			connection.setRequestProperty("Cookie", cookie);
		}
		if (form != null) {
			// The form body is written before the response code is read, which is what sends it;
			// setDoOutput must come before getOutputStream.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		Response response = new Response();
		response.code = connection.getResponseCode();
		response.location = connection.getHeaderField("Location");
		String setCookie = connection.getHeaderField("Set-Cookie");
		// Only the name=value part of Set-Cookie is kept. When no new cookie is set, the one sent
		// is passed on, so chained calls keep one session.
		response.cookie = setCookie == null ? cookie : setCookie.split(";")[0];
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// For codes of 400 and up HttpURLConnection throws from getInputStream, so the error
		// stream is read instead; that stream may be null, and try-with-resources then skips
		// closing it.
		try (InputStream in = response.code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			byte[] buffer = new byte[8192];
			// The null check leaves the body empty when there is no stream; read returns -1 at the
			// end of the stream, which ends the loop.
			for (int n; in != null && (n = in.read(buffer)) > 0;) {
				body.write(buffer, 0, n);
			}
		}
		response.body = new String(body.toByteArray(), StandardCharsets.UTF_8);
		return response;
	}

	/** The file names of the listed rows, in their order. */
	private static List<String> files(Response response) {
		List<String> files = new ArrayList<String>();
		// Captures the text of each file-name cell in document order; [^<]* stops at the first
		// tag, so a cell with nested markup would not match.
		Matcher matcher = Pattern.compile("<td class=\"ua-file\">([^<]*)</td>").matcher(response.body);
		while (matcher.find()) {
			files.add(matcher.group(1));
		}
		return files;
	}

	/** "filtered of total" as the screen shows them. */
	private static String counts(Response response) {
		Matcher matcher = Pattern.compile("<span id=\"ua-filtered\">(\\d+)</span> of <span id=\"ua-total\">(\\d+)</span>").matcher(response.body);
		// The body is the failure message, so a screen without counts shows what was served.
		assertTrue(response.body, matcher.find());
		return matcher.group(1) + " of " + matcher.group(2);
	}

	private static int occurrences(String text, String part) {
		// A limit of -1 keeps trailing empty pieces, so pieces minus one equals the number of
		// non-overlapping matches: "aXbX" split on "X" gives "a", "b", "" and so 2.
		return text.split(Pattern.quote(part), -1).length - 1;
	}

	/**
	 * Status code, decoded body, the session cookie to send next and the redirect Location, or
	 * null when the response has none.
	 */
	private static class Response {
		int code;
		String body;
		String cookie;
		String location;
	}
}
