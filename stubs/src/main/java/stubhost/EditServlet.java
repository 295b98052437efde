// Stand-in for Confluence (stubs/): takes the edits a Confluence user makes, changes the stand-in's
// model and publishes the event Confluence would.
package stubhost;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.attachment.AttachmentUpdateEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostCreateEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostMovedEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostRestoreEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostTrashedEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostUpdateEvent;
import com.atlassian.confluence.event.events.content.comment.CommentCreateEvent;
import com.atlassian.confluence.event.events.content.comment.CommentUpdateEvent;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageMoveEvent;
import com.atlassian.confluence.event.events.content.page.PageRestoreEvent;
import com.atlassian.confluence.event.events.content.page.PageTrashedEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.event.events.label.LabelAddEvent;
import com.atlassian.confluence.event.events.space.SpaceRemoveEvent;
import com.atlassian.confluence.event.events.space.SpaceUpdateEvent;
import com.atlassian.confluence.labels.Labelable;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceStatus;

import java.io.IOException;
import java.util.Date;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * POST /edit with op and its parameters; id is a content id or a ref from the content file,
 * space a space key. Answers the id of the content the edit made or changed.
 */
public class EditServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private final transient ConfluenceHost host;

	public EditServlet(ConfluenceHost host) {
		this.host = host;
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			ContentEntityObject result = edit(request.getParameter("op"), request);
			response.setContentType("text/plain");
			response.getWriter().println(result == null ? "ok" : String.valueOf(result.getId()));
		} catch (RuntimeException e) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, String.valueOf(e));
		}
	}

	private ContentEntityObject edit(String op, HttpServletRequest request) {
		ContentEntityObject content = content(request.getParameter("id"));
		Space space = host.spaceManager.getSpace(request.getParameter("space"));
		String body = request.getParameter("body");
		switch (String.valueOf(op)) {
		case "createPage":
			Page page = host.pageManager.createPage(space, request.getParameter("title"), body);
			return publish(new PageCreateEvent(this, page), page);
		case "createBlogPost":
			BlogPost blogPost = host.pageManager.createBlogPost(space, request.getParameter("title"), body, new Date());
			return publish(new BlogPostCreateEvent(this, blogPost), blogPost);
		case "update":
			content.updateBody(body);
			return publish(content instanceof Page ? new PageUpdateEvent(this, (Page) content)
					: content instanceof BlogPost ? new BlogPostUpdateEvent(this, (BlogPost) content)
					: new CommentUpdateEvent(this, (Comment) content), content);
		case "addComment":
			Comment comment = host.pageManager.createComment((AbstractPage) content, body);
			return publish(new CommentCreateEvent(this, comment), comment);
		case "trash":
			content.trash();
			return publish(content instanceof Page ? new PageTrashedEvent(this, (Page) content)
					: new BlogPostTrashedEvent(this, (BlogPost) content), content);
		case "restore":
			content.restore();
			return publish(content instanceof Page ? new PageRestoreEvent(this, (Page) content)
					: new BlogPostRestoreEvent(this, (BlogPost) content), content);
		case "move":
			Space oldSpace = ((AbstractPage) content).getSpace();
			((AbstractPage) content).setSpace(space);
			return publish(content instanceof Page ? new PageMoveEvent(this, (Page) content, oldSpace)
					: new BlogPostMovedEvent(this, (BlogPost) content, oldSpace), content);
		case "trashAttachment":
			host.attachmentManager.trash((Attachment) content);
			return content;
		case "renameAttachment":
			Attachment renamed = (Attachment) content;
			Attachment beforeRename = renamed.copy();
			renamed.setFileName(request.getParameter("name"));
			return publish(new AttachmentUpdateEvent(this, renamed, beforeRename), renamed);
		case "moveAttachment":
			Attachment moved = (Attachment) content;
			Attachment beforeMove = moved.copy();
			moved.setContainer(content(request.getParameter("to")));
			return publish(new AttachmentUpdateEvent(this, moved, beforeMove), moved);
		case "addLabel":
			Labelable labelled = content == null ? space.getDescription() : content;
			return publish(new LabelAddEvent(this, host.labelManager.addLabel(labelled, request.getParameter("label")), labelled), content);
		case "archiveSpace":
			space.setSpaceStatus(SpaceStatus.ARCHIVED);
			return publish(new SpaceUpdateEvent(this, space), null);
		case "removeSpace":
			publish(new SpaceRemoveEvent(this, space), null);
			host.spaceManager.removeSpace(space);
			return null;
		default:
			throw new IllegalArgumentException("Unknown op: " + op);
		}
	}

	private ContentEntityObject content(String id) {
		return id == null ? null : id.matches("\\d+") ? host.pageManager.getById(Long.parseLong(id)) : host.refs.get(id);
	}

	private ContentEntityObject publish(Object event, ContentEntityObject content) {
		host.eventManager.publishEvent(event);
		return content;
	}
}
