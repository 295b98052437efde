/*
 * Drives the plugin end to end through an HTTP host loaded with sample content. REST calls for
 * find, delete, cancel and status run as admin, alice or bob, and form posts to /edit change
 * content while the saved result is watched through the manager. Two latches hold a running task
 * at a known point: holdScan adds a page whose body read blocks, and TrashGate blocks attachment
 * trashing. Each counts down reached and then waits on release. A task that ends normally is
 * awaited with awaitStatus, and a cancelled one with awaitComplete, because a cancelled status
 * never satisfies awaitStatus.
 */
package com.dorrevan.confluentis.attachments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.atlassian.confluence.event.events.content.attachment.AttachmentTrashedEvent;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.event.api.EventListener;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubhost.ConfluenceHost;

/**
 * The REST resource and the live updates, run through the stand-in host as the program joins it:
 * HTTP calls to the resource, edits at /edit, and the saved result read back from the manager.
 */
public class UnusedAttachmentsRestTest {
	private static final String REST = "/rest/unusedattachments/1.0/";
	/**
	 * The file names the tests expect as unused in DOC and MKT after a find on the sample content.
	 */
	private static final String[] DOC = {"draft.docx", "memo.txt", "notes.txt", "old-logo.png", "readme.txt", "release.pdf"};
	private static final String[] MKT = {"flyer.pdf", "poster.png"};

	private ConfluenceHost host;
	private String base;
	/** The session cookie the calls send once the host has set one. */
	private String cookie;
	/** Holds the scan, or the first trash of a delete, until released. */
	private final CountDownLatch reached = new CountDownLatch(1);
	/**
	 * Also counted down in tearDown, so a test that stops while a task is held does not leave that
	 * thread waiting out its 10 s.
	 */
	private final CountDownLatch release = new CountDownLatch(1);

	@Before
	public void setUp() throws Exception {
		host = new ConfluenceHost("stubs/sample-content.txt");
		// start(0) lets the host pick a free port and answers it.
		base = "http://localhost:" + host.start(0);
	}

	@After
	public void tearDown() throws Exception {
		release.countDown();
		host.stop();
	}

	@Test
	public void findSavesTheUnusedAttachmentsOfEachSpace() throws Exception {
		assertEquals(true, json(call("PUT", "findunusedattachments", "admin", null)).get("accepted"));
		awaitStatus("");
		assertEquals(names(DOC), unused("DOC"));
		assertEquals(names(MKT), unused("MKT"));
		// ARC has a saved result with no unused files; unused(null) gathers all listed spaces, DOC
		// and MKT together.
		assertEquals(names(), unused("ARC"));
		assertEquals(names(concat(DOC, MKT)), unused(null));
	}

	@Test
	public void cancelFindStopsTheRunningScanBeforeItSaves() throws Exception {
		holdScan();
		call("PUT", "findunusedattachments", "admin", null);
		awaitReached();
		// The cancel answers 204, which call returns as a code string because it is not 200; the
		// status already shows cancelled while the scan thread is still held.
		assertEquals("204", call("PUT", "cancelfindunusedattachments", "admin", null));
		Map<String, Object> status = json(call("GET", "unusedattachmentsstatus", "admin", null));
		assertEquals(true, status.get("cancelled"));
		assertEquals(false, status.get("inProgress"));
		release.countDown();
		// awaitComplete waits for the cancelled thread itself; afterwards neither the overall
		// result nor DOC's exists, so nothing was saved.
		awaitComplete("");
		assertNull(manager().loadUnusedAttachmentsResult(null));
		assertNull(manager().loadUnusedAttachmentsResult("DOC"));
	}

	@Test
	public void statusTellsTheRunningOrLastTask() throws Exception {
		// No task: an empty answer.
		assertEquals("", call("GET", "unusedattachmentsstatus", "admin", null));
		assertEquals("", call("GET", "unusedattachmentsstatus?spaceKey=DOC", "alice", null));

		holdScan();
		call("PUT", "findunusedattachments", "admin", null);
		awaitReached();
		Map<String, Object> status = json(call("GET", "unusedattachmentsstatus", "bob", null));
		// The held read is the last of ten, so 9 are done: 9 of 10 gives 90 percent. Jackson reads
		// the number as an Integer, which equals the boxed 90.
		assertEquals("Searching content for attachment references: 9 of 10", status.get("message"));
		assertEquals(90, status.get("percentage"));
		assertEquals(true, status.get("inProgress"));
		assertEquals(false, status.get("isDeleteTask"));
		release.countDown();

		status = awaitStatus("");
		// Three spaces are saved: DOC, MKT and ARC.
		assertEquals("Saving the result: 3 of 3 spaces", status.get("message"));
		assertEquals(100, status.get("percentage"));
		assertEquals(false, status.get("inProgress"));
		assertEquals(false, status.get("cancelled"));
		assertTrue(((String) status.get("elapsedTime")).matches("\\d+ second\\(s\\)"));

		// alice deletes in DOC only, so the status for ?spaceKey=DOC shows the delete task,
		// counting one attachment.
		delete("alice", "DOC", "oldlogo");
		status = awaitStatus("?spaceKey=DOC");
		assertEquals(true, status.get("isDeleteTask"));
		assertTrue(((String) status.get("message")).matches("Deleting unused attachments: \\d of 1"));
		// A space's delete leaves the admin status at the find.
		assertEquals(false, json(call("GET", "unusedattachmentsstatus", "admin", null)).get("isDeleteTask"));
	}

	@Test
	public void deleteTrashesTheGivenAttachmentsAndDropsThemFromTheResult() throws Exception {
		find();
		assertEquals(true, json(delete("alice", "DOC", "oldlogo", "draft")).get("accepted"));
		awaitStatus("?spaceKey=DOC");
		// Deleted attachments go to the trash and leave DOC's saved set, which keeps the other
		// four.
		assertTrue(trashed("oldlogo") && trashed("draft"));
		assertEquals(names("memo.txt", "notes.txt", "readme.txt", "release.pdf"), unused("DOC"));

		// Admins delete anywhere, here without a space, also in a space whose saved entry has no ids.
		assertEquals(true, json(delete("admin", null, "legacy", "poster")).get("accepted"));
		Map<String, Object> status = awaitStatus("");
		assertEquals(true, status.get("isDeleteTask"));
		assertEquals(true, status.get("success"));
		assertTrue(trashed("poster") && trashed("legacy"));
		// poster.png leaves MKT's set.
		assertEquals(names("flyer.pdf"), unused("MKT"));
	}

	@Test
	public void deleteOfAllListedTakesTheSessionsFilter() throws Exception {
		find();
		// The space's list screen keeps its filter in the session that the REST call then sends.
		call("GET", "/plugins/unusedattachments/space.action?key=DOC&spaceKey=DOC&filterText=txt", "alice", null);
		// Only a spaceKey is sent, so every listed attachment that passes the session's filter
		// "txt" is deleted: memo.txt, notes.txt and readme.txt, while draft.docx stays.
		assertEquals(true, json(call("POST", "deleteunusedattachments", "alice", "{\"spaceKey\":\"DOC\"}")).get("accepted"));
		awaitStatus("?spaceKey=DOC");
		assertEquals(names("draft.docx", "old-logo.png", "release.pdf"), unused("DOC"));
		assertTrue(trashed("memo") && trashed("notes") && trashed("readme") && !trashed("draft"));
		assertEquals(names(MKT), unused("MKT"));
		// A space whose saved entry has no ids.
		call("GET", "/plugins/unusedattachments/space.action?key=ARC&spaceKey=ARC", "admin", null);
		assertEquals(true, json(call("POST", "deleteunusedattachments", "admin", "{\"spaceKey\":\"ARC\"}")).get("accepted"));
		assertEquals(true, awaitStatus("?spaceKey=ARC").get("success"));
	}

	@Test
	public void cancelDeleteStopsTheRunningDelete() throws Exception {
		find();
		// The gate blocks the first trash, so the delete is held with one attachment in progress.
		host.eventManager.register(new TrashGate(reached, release));
		delete("admin", "DOC", "oldlogo", "draft", "notes", "readme", "memo", "release");
		awaitReached();
		// alice may cancel DOC's delete even though admin started it.
		assertEquals("204", call("PUT", "canceldeleteattachments?spaceKey=DOC", "alice", null));
		Map<String, Object> status = json(call("GET", "unusedattachmentsstatus?spaceKey=DOC", "admin", null));
		assertEquals(true, status.get("cancelled"));
		assertEquals(false, status.get("inProgress"));
		release.countDown();
		awaitComplete("?spaceKey=DOC");
		int count = 0;
		for (String ref : Arrays.asList("oldlogo", "draft", "notes", "readme", "memo", "release")) {
			count += trashed(ref) ? 1 : 0;
		}
		// Only the attachment being trashed when the cancel came goes through; five of the six
		// stay in the saved result.
		assertEquals(1, count);
		assertEquals(5, unused("DOC").size());
	}

	@Test
	public void onlyAdminsFindAndOnlyThoseWhoMayRemoveAttachmentsDelete() throws Exception {
		for (String user : new String[]{"alice", "bob"}) {
			// alice and bob are not admins, so find and cancel-find answer 401.
			assertEquals("401", call("PUT", "findunusedattachments", user, null));
			assertEquals("401", call("PUT", "cancelfindunusedattachments", user, null));
		}
		find();
		// bob may not delete in DOC, and alice may not delete in MKT or without a space, though
		// other tests show her deleting in DOC; nothing is trashed and DOC's result is unchanged.
		assertEquals("401", delete("bob", "DOC", "memo"));
		assertEquals("401", delete("alice", "MKT", "flyer"));
		assertEquals("401", delete("alice", null, "memo"));
		assertEquals("401", call("PUT", "canceldeleteattachments?spaceKey=DOC", "bob", null));
		assertFalse(trashed("memo") || trashed("flyer"));
		assertEquals(names(DOC), unused("DOC"));
	}

	@Test
	public void aRunningScanRefusesASecondFindAndTakesEdits() throws Exception {
		holdScan();
		call("PUT", "findunusedattachments", "admin", null);
		awaitReached();
		// A second find while one is running is refused with accepted false, not with an error
		// code.
		assertEquals(false, json(call("PUT", "findunusedattachments", "admin", null)).get("accepted"));
		// The edit lands while the scan is held; after release old-logo.png is no longer unused,
		// so the edit's reference reaches the saved result.
		edit("op=update&id=home&body=" + URLEncoder.encode(host.refs.get("home").getBodyAsString()
				+ "<ac:image><ri:attachment ri:filename=\"old-logo.png\"/></ac:image>", "UTF-8"));
		release.countDown();
		awaitStatus("");
		assertEquals(names("draft.docx", "memo.txt", "notes.txt", "readme.txt", "release.pdf"), unused("DOC"));
	}

	@Test
	public void createdUpdatedAndRestoredContentTakesItsReferencesOutOfTheResult() throws Exception {
		// The new page references readme.txt on Photos and is trashed before the find, so it is
		// not scanned and readme.txt stays unused.
		String trashedPage = edit("op=createPage&space=DOC&title=Old&body="
				+ reference("readme.txt", "<ri:page ri:content-title=\"Photos\"/>")).trim();
		edit("op=trash&id=" + trashedPage);
		find();
		assertEquals(names(DOC), unused("DOC"));
		// An empty container names the edited content's own attachment; each edit updates the
		// saved result at once, with no new find.
		edit("op=update&id=campaign&body=" + reference("flyer.pdf", ""));
		assertEquals(names("poster.png"), unused("MKT"));
		edit("op=update&id=news&body=" + reference("release.pdf", ""));
		edit("op=addComment&id=guide&body=" + reference("notes.txt", ""));
		edit("op=update&id=c1&body=" + reference("old-logo.png", "<ri:page ri:content-title=\"Home\"/>"));
		edit("op=createBlogPost&space=DOC&title=News&body=" + reference("memo.txt", "<ri:page ri:content-title=\"Files\"/>"));
		assertEquals(names("draft.docx", "readme.txt"), unused("DOC"));
		// Restoring the page brings its readme.txt reference back.
		edit("op=restore&id=" + trashedPage);
		assertEquals(names("draft.docx"), unused("DOC"));
	}

	@Test
	public void movedPagesAndBlogPostsTakeTheirUnusedAttachmentsAlong() throws Exception {
		find();
		// Moving content moves its unused attachments with it: memo.txt and release.pdf go from
		// DOC to MKT.
		edit("op=move&id=files&space=MKT");
		edit("op=move&id=news&space=MKT");
		assertEquals(names("draft.docx", "notes.txt", "old-logo.png", "readme.txt"), unused("DOC"));
		assertEquals(names("flyer.pdf", "memo.txt", "poster.png", "release.pdf"), unused("MKT"));
	}

	@Test
	public void trashedContentAndRemovedSpacesLeaveTheResult() throws Exception {
		find();
		edit("op=trash&id=guide");
		edit("op=trash&id=news");
		edit("op=trashAttachment&id=oldlogo");
		// Trashing two pieces of content and one attachment leaves only draft.docx, memo.txt and
		// readme.txt in DOC.
		assertEquals(names("draft.docx", "memo.txt", "readme.txt"), unused("DOC"));
		// Removing MKT empties its result and takes its files out of the overall one.
		edit("op=removeSpace&space=MKT");
		assertEquals(names(), unused("MKT"));
		assertEquals(names("draft.docx", "memo.txt", "readme.txt"), unused(null));
	}

	@Test
	public void movedAndRenamedAttachmentsFollowTheResult() throws Exception {
		configure(config -> config.setFiltersExcludeAttachmentPatterns(".*\\.bak"));
		find();
		edit("op=moveAttachment&id=flyer&to=home");
		assertEquals(names("poster.png"), unused("MKT"));
		// Moving flyer.pdf to home moves it from MKT's set to DOC's.
		assertEquals(names(concat(DOC, "flyer.pdf")), unused("DOC"));
		edit("op=renameAttachment&id=draft&name=draft.bak");
		edit("op=renameAttachment&id=memo&name=memo2.txt");
		// draft.bak now matches the exclude pattern and drops out; memo2.txt is listed under its
		// new name, which unused reads from the attachment.
		assertEquals(names("flyer.pdf", "memo2.txt", "notes.txt", "old-logo.png", "readme.txt", "release.pdf"), unused("DOC"));
	}

	@Test
	public void labelsAndArchivingThatTheFiltersExcludeTakeAttachmentsOut() throws Exception {
		configure(config -> {
			config.setFiltersExcludeSpaceLabels("obsolete");
			config.setFiltersExcludePageLabels("keep");
			config.setFiltersExcludeAttachmentLabels("keep");
			config.setFiltersIgnoreArchivedSpaces(true);
		});
		find();
		assertEquals(names(DOC), unused("DOC"));
		edit("op=addLabel&id=files&label=keep");
		edit("op=addLabel&id=notes&label=keep");
		edit("op=addLabel&id=readme&label=other");
		// The keep labels on the page and on the attachment take memo.txt and notes.txt out;
		// readme.txt's label other is not filtered.
		assertEquals(names("draft.docx", "old-logo.png", "readme.txt", "release.pdf"), unused("DOC"));
		// An excluded space label, or archiving while the archived filter is on, empties a space's
		// result.
		edit("op=addLabel&space=MKT&label=obsolete");
		assertEquals(names(), unused("MKT"));
		edit("op=archiveSpace&space=DOC");
		assertEquals(names(), unused("DOC"));
	}

	/** Passes the first trashed attachment's event only when released. */
	public static class TrashGate {
		private final CountDownLatch reached;
		private final CountDownLatch release;

		public TrashGate(CountDownLatch reached, CountDownLatch release) {
			this.reached = reached;
			this.release = release;
		}

		@EventListener
		public void trashed(AttachmentTrashedEvent event) throws InterruptedException {
			reached.countDown();
			// The wait gives up after 10 s even if release is never counted down.
			release.await(10, TimeUnit.SECONDS);
		}
	}

	/** Adds the last page the scan reads; reading its body waits until released. */
	private void holdScan() {
		host.pageManager.add(new Page(host.spaceManager.getSpace("ARC"), "Gate", "<p>Gate</p>") {
			@Override
			public String getBodyAsString() {
				reached.countDown();
				try {
					release.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return super.getBodyAsString();
			}
		});
	}

	private void awaitReached() throws InterruptedException {
		assertTrue("task held", reached.await(10, TimeUnit.SECONDS));
	}

	private void find() throws Exception {
		assertEquals(true, json(call("PUT", "findunusedattachments", "admin", null)).get("accepted"));
		awaitStatus("");
	}

	/** Waits, up to 10 s, until the task is no longer in progress; answers its status. */
	private Map<String, Object> awaitStatus(String query) throws Exception {
		for (int i = 0; i < 200; i++) {
			Map<String, Object> status = json(call("GET", "unusedattachmentsstatus" + query, "admin", null));
			// A cancelled task never passes this test; 200 tries at 50 ms give the 10 s.
			if (Boolean.FALSE.equals(status.get("inProgress")) && Boolean.FALSE.equals(status.get("cancelled"))) {
				return status;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("task still running");
	}

	/** Waits, up to 10 s, for a cancelled task's thread to end. */
	private void awaitComplete(String query) throws Exception {
		// "?spaceKey=DOC" gives "DOC", while an empty query selects the find task.
		String spaceKey = query.isEmpty() ? null : query.substring(query.indexOf('=') + 1);
		DefaultUnusedAttachmentsManager manager = (DefaultUnusedAttachmentsManager) manager();
		for (int i = 0; i < 200; i++) {
			AbstractUnusedAttachmentsTask task = spaceKey == null ? manager.getFindTask() : manager.getDeleteTask(spaceKey, null);
			if (task.isComplete()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("task still running");
	}

	private String delete(String user, String spaceKey, String... refs) throws Exception {
		StringBuilder ids = new StringBuilder();
		for (String ref : refs) {
			// refs maps short names from the sample content to objects; their ids are joined with
			// commas into the JSON array.
			ids.append(ids.length() == 0 ? "" : ",").append(host.refs.get(ref).getId());
		}
		// For a delete without a space, the spaceKey field is left out entirely; watchers are not
		// notified.
		return call("POST", "deleteunusedattachments", user, "{" + (spaceKey == null ? "" : "\"spaceKey\":\"" + spaceKey + "\",")
				+ "\"notifyWatchers\":false,\"attachments\":[" + ids + "]}");
	}

	/** An edit at /edit as admin; answers the id it made or changed. */
	private String edit(String form) throws Exception {
		String answer = call("POST", "/edit", "admin", form);
		// A three-digit answer is an error code from call, shown as the failure message.
		assertFalse(answer, answer.matches("\\d{3}"));
		return answer;
	}

	private static String reference(String fileName, String container) throws Exception {
		// URL-encoded because edit sends it inside a form body.
		return URLEncoder.encode("<ac:link><ri:attachment ri:filename=\"" + fileName + "\">" + container
				+ "</ri:attachment></ac:link>", "UTF-8");
	}

	/** Answers the body, or the status code when it is not 200. */
	private String call(String method, String path, String user, String body) throws Exception {
		// Paths starting with "/" go to the host root and send form data; the others go under the
		// REST base and send JSON.
		HttpURLConnection connection = (HttpURLConnection) new URL(base + (path.startsWith("/") ? path : REST + path)).openConnection();
		connection.setRequestMethod(method);
		// Basic authentication with the user name used as the password.
		connection.setRequestProperty("Authorization", "Basic "
				+ Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
		connection.setRequestProperty("Accept", "application/json");
		connection.setRequestProperty("Connection", "close");
		if (cookie != null) {
			connection.setRequestProperty("Cookie", cookie);
		}
		if (body != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", path.startsWith("/") ? "application/x-www-form-urlencoded" : "application/json");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		int code = connection.getResponseCode();
		String setCookie = connection.getHeaderField("Set-Cookie");
		if (setCookie != null) {
			// Only the name=value part before the first semicolon is kept and sent on later calls,
			// which carries the session filter that the delete-all test depends on.
			cookie = setCookie.split(";")[0];
		}
		if (code != 200) {
			return String.valueOf(code);
		}
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// read answers -1 at the end of the stream, which ends the loop.
			for (int n; (n = in.read(buffer)) > 0;) {
				bytes.write(buffer, 0, n);
			}
			return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> json(String body) throws Exception {
		return new ObjectMapper().readValue(body, Map.class);
	}

	private UnusedAttachmentsManager manager() {
		return host.getBean(UnusedAttachmentsManager.class);
	}

	private void configure(Consumer<UnusedAttachmentsConfig> change) {
		PluginSettingsFactory factory = host.getBean(PluginSettingsFactory.class);
		UnusedAttachmentsConfig config = UnusedAttachmentsConfig.getInstance(factory);
		change.accept(config);
		config.save(factory.createGlobalSettings());
	}

	private boolean trashed(String ref) {
		return host.refs.get(ref).isTrashed();
	}

	/** The file names of the saved result of a space, or of all listed spaces for null. */
	private Set<String> unused(String spaceKey) {
		Set<String> names = new TreeSet<String>();
		FindUnusedAttachmentsTaskResult result = manager().loadUnusedAttachmentsResult(spaceKey);
		if (result != null) {
			for (Set<Long> ids : result.getUnusedAttachments().values()) {
				// A space saved without ids counts as empty; an id whose attachment is gone
				// appears as "#" followed by the id.
				for (Long id : ids == null ? new TreeSet<Long>() : ids) {
					Attachment attachment = host.attachmentManager.getAttachment(id);
					names.add(attachment == null ? "#" + id : attachment.getFileName());
				}
			}
		}
		return names;
	}

	private static Set<String> names(String... names) {
		return new TreeSet<String>(Arrays.asList(names));
	}

	private static String[] concat(String[] names, String... more) {
		String[] all = Arrays.copyOf(names, names.length + more.length);
		System.arraycopy(more, 0, all, names.length, more.length);
		return all;
	}
}
