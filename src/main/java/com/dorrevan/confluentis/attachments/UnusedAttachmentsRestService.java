/*
 * JAX-RS resource for five endpoints that start, cancel and report on the search for unused
 * attachments and on their deletion, delegating the work to UnusedAttachmentsManager. Starting or
 * cancelling a search requires a SAL admin. Deletion and its cancellation first resolve a scope, a
 * page from pageId or else a space from spaceKey. They then admit admins, or users with
 * REMOVEATTACHMENT permission on that space. Failures return 401 for access, 500 for exceptions
 * from the user lookup or manager; successes return 200 with a LongTaskResponse, or 204 for
 * cancels.
 */
package com.dorrevan.confluentis.attachments;

import com.dorrevan.confluentis.attachments.data.LongTaskResponse;
import com.dorrevan.confluentis.attachments.data.UnusedAttachmentsFilterAndSortData;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.user.User;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/")
@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
public class UnusedAttachmentsRestService {

	private static final Logger log = LoggerFactory.getLogger(UnusedAttachmentsRestService.class);

	private final UserManager salUserManager;
	private final com.atlassian.user.UserManager userManager;
	private final SpaceManager spaceManager;
	private final PageManager pageManager;
	private final SpacePermissionManager spacePermissionManager;	
	private final UnusedAttachmentsManager unusedAttachmentsManager;

	public UnusedAttachmentsRestService(UserManager salUserManager,
			com.atlassian.user.UserManager userManager,
			SpaceManager spaceManager,
			PageManager pageManager,
			SpacePermissionManager spacePermissionManager,
			UnusedAttachmentsManager unusedAttachmentsManager
	) {
		this.salUserManager = salUserManager;
		this.userManager = userManager;
		this.spaceManager = spaceManager;
		this.pageManager = pageManager;
		this.spacePermissionManager = spacePermissionManager;		
		this.unusedAttachmentsManager = unusedAttachmentsManager;
	}
	
	@PUT
	@Path("findunusedattachments")
	public Response findUnusedAttachments(@Context HttpServletRequest request) {
		String username = this.salUserManager.getRemoteUsername(request);
		// A null username means no user is logged in on this request, and such a request is
		// refused the same way as a non-admin.
		if (username == null || !this.salUserManager.isAdmin(username)) {
			return Response.status(Status.UNAUTHORIZED).build();
		}
		
		LongTaskResponse response = null;		
		try {
			User user = this.userManager.getUser(username);
			response = this.unusedAttachmentsManager.findUnusedAttachments(user);
		} 
		catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Failed to find unused attachments.", e);
			}			
			return Response.serverError().build();
		}
		
		return Response.ok(response).build();
	}

	@PUT 
	@Path("cancelfindunusedattachments")
	public Response cancelFindUnusedAttachments(@Context HttpServletRequest request) {
		String username = this.salUserManager.getRemoteUsername(request);
		if (username == null || !this.salUserManager.isAdmin(username)) {
			return Response.status(Status.UNAUTHORIZED).build();
		}

		try {			
			this.unusedAttachmentsManager.cancelFindUnusedAttachments();
		} 
		catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Failed to cancel unused attachments search.", e);
			}			
			return Response.serverError().build();
		}

		return Response.noContent().build();
	}
	
	@GET
	@Path("unusedattachmentsstatus")
	public Response getUnusedAttachmentsStatus(@Context HttpServletRequest request) {
		String spaceKey = request.getParameter("spaceKey");
		String strPageId = request.getParameter("pageId");
		// A pageId that is not numeric makes Long.valueOf throw NumberFormatException; a missing
		// one is passed to the manager as null.
		Long pageId = strPageId == null  ? null : Long.valueOf(strPageId);
				
		return Response.ok(this.unusedAttachmentsManager.getStatus(spaceKey, pageId)).build();
	}
	
	@POST
	@Path("deleteunusedattachments")
	public Response deleteUnusedAttachments(@Context HttpServletRequest httpRequest, 
			UnusedAttachmentsDeleteRequest deleteRequest) {
		
		// Stays null when there is no remote user; the permission check below then returns 401.
		User user = null;
		String username = this.salUserManager.getRemoteUsername(httpRequest);
		if (username != null) {
			try {
				user = this.userManager.getUser(username);
			} 
			catch (Exception e) {
				if (log.isErrorEnabled()) {
					log.error("Failed to load user object: " + username, e);
				}
				return Response.serverError().build();
			}			
		}
		
		Space space = null;
		String spaceKey = null;
		AbstractPage page = null;
		// A null request body is treated like an empty one: no page, no space key, no attachment
		// ids and notifications off.
		String strPageId = deleteRequest == null ? null : deleteRequest.getPageId();
		Long pageId = strPageId == null  ? null : Long.valueOf(strPageId);
		if (pageId != null) {			
			ContentEntityObject contentEntity = this.pageManager.getById(pageId);
			// An id that matches no content, or content that is not a page or blog post, leaves
			// page null, so the space key is used instead; pageId is still passed on as parsed.
			page = contentEntity instanceof AbstractPage ? (AbstractPage)contentEntity : null;
		}
		
		if (page == null) {
			spaceKey = deleteRequest == null ? null : deleteRequest.getSpaceKey();
			// A blank or whitespace-only key counts as absent, so no space lookup is made.
			spaceKey = spaceKey == null || spaceKey.trim().length() == 0 ? null : spaceKey;
			space = spaceKey == null ? null : this.spaceManager.getSpace(spaceKey);
		}
		else {
			space = page.getSpace();
			spaceKey = space.getKey();
		}
		
		// Admins pass whatever the scope; everyone else needs a resolved space and
		// REMOVEATTACHMENT on it. Example: a non-admin with no pageId and a blank spaceKey has a
		// null space and gets 401.
		if (user == null || 
				(!this.salUserManager.isAdmin(username) && 
				(space == null || 
				!this.spacePermissionManager.hasPermission("REMOVEATTACHMENT", space, user)))) {
			return Response.status(Status.UNAUTHORIZED).build();
		}
		
		// A missing Boolean defaults to false, so watchers are notified only when the request sets
		// it to true.
		boolean notifyWatchers = deleteRequest == null || deleteRequest.getNotifyWatchers() == null ? 
				false : deleteRequest.getNotifyWatchers();
		
		LongTaskResponse response = null;		
		try {
			// A non-empty id list deletes exactly those attachments; otherwise the filter and sort
			// settings are read from the HTTP request's parameters and decide what is deleted.
			if (deleteRequest != null && deleteRequest.getAttachments() != null && deleteRequest.getAttachments().size() > 0) {
				response = this.unusedAttachmentsManager.deleteUnusedAttachments(
						user, notifyWatchers, deleteRequest.getAttachments(), spaceKey, pageId);
			}
			else {			
				UnusedAttachmentsFilterAndSortData filterAndSortData = 
						UnusedAttachmentsSearchAction.getFilterAndSortData(httpRequest);
				response = this.unusedAttachmentsManager.deleteUnusedAttachments(
						user, notifyWatchers, filterAndSortData, spaceKey, pageId);
			}
		}
		catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Failed to delete unused attachments.", e);
			}			
			return Response.serverError().build();
		}
		
		return Response.ok(response).build();
	}
	
	@PUT 
	@Path("canceldeleteattachments")
	public Response cancelDeleteAttachments(@Context HttpServletRequest httpRequest) {		
		User user = null;
		String username = this.salUserManager.getRemoteUsername(httpRequest);
		if (username != null) {
			try {
				user = this.userManager.getUser(username);
			} 
			catch (Exception e) {
				if (log.isErrorEnabled()) {
					log.error("Failed to load user object: " + username, e);
				}
				return Response.serverError().build();
			}			
		}
		
		Space space = null;
		String spaceKey = null;
		AbstractPage page = null;
		String strPageId = httpRequest.getParameter("pageId");
		Long pageId = strPageId == null  ? null : Long.valueOf(strPageId);
		if (pageId != null) {			
			ContentEntityObject contentEntity = this.pageManager.getById(pageId);
			page = contentEntity instanceof AbstractPage ? (AbstractPage)contentEntity : null;
		}
		
		if (page == null) {
			spaceKey = httpRequest.getParameter("spaceKey");
			spaceKey = spaceKey == null || spaceKey.trim().length() == 0 ? null : spaceKey;
			space = spaceKey == null ? null : this.spaceManager.getSpace(spaceKey);
		}
		else {
			space = page.getSpace();
			spaceKey = space.getKey();
		}
		
		if (user == null || 
				(!this.salUserManager.isAdmin(username) && 
				(space == null || 
				!this.spacePermissionManager.hasPermission("REMOVEATTACHMENT", space, user)))) {
			return Response.status(Status.UNAUTHORIZED).build();
		}		
		
		try {
			// The spaceKey and pageId resolved above are passed on, so the manager is told which
			// scoped deletion to cancel.
			this.unusedAttachmentsManager.cancelDeleteAttachments(spaceKey, pageId);
		}
		catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Failed to cancel unused attachments deletion.", e);
			}			
			return Response.serverError().build();
		}
		
		return Response.noContent().build();
	}	
}
