// Stand-in for Confluence (stubs/): runs the plug-in's xwork actions as Confluence does, serves its
// web-resources and, at "/", lists its web-items as links in place of Confluence's menus.
package stubhost;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.actions.AbstractPageAwareAction;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.actions.SpaceAware;
import com.atlassian.confluence.util.GeneralUtil;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.xwork.ActionContext;
import com.opensymphony.xwork.util.OgnlValueStack;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.log.NullLogChute;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.eclipse.jetty.util.IO;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * NAMESPACE/NAME.action runs the descriptor's xwork action, /download/resources/PLUGINKEY:KEY/NAME
 * serves a web-resource's file, / is the home page.
 */
public class ActionServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final String RESOURCES = "/download/resources/";
	private final transient ConfluenceHost host;
	private final transient VelocityEngine velocity = new VelocityEngine();

	public ActionServlet(ConfluenceHost host) {
		this.host = host;
		velocity.setProperty(RuntimeConstants.RESOURCE_LOADER, "classpath");
		velocity.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
		velocity.setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM_CLASS, NullLogChute.class.getName());
		velocity.init();
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String path = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
		if (path.equals("/")) {
			home(response);
			return;
		}
		if (path.startsWith(RESOURCES) && resource(path.substring(RESOURCES.length()), response)) {
			return;
		}
		NodeList actions = host.descriptor.getElementsByTagName("action");
		for (int i = 0; i < actions.getLength(); i++) {
			Element action = (Element) actions.item(i);
			if (path.equals(((Element) action.getParentNode()).getAttribute("namespace") + "/" + action.getAttribute("name") + ".action")) {
				run(action, request, response);
				return;
			}
		}
		response.sendError(HttpServletResponse.SC_NOT_FOUND);
	}

	private void run(Element element, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		OgnlValueStack stack = new OgnlValueStack();
		ActionContext context = new ActionContext(stack.getContext());
		context.setValueStack(stack);
		context.setLocale(request.getLocale());
		context.setParameters(request.getParameterMap());
		ActionContext.setContext(context);
		ServletActionContext.setRequest(request);
		ServletActionContext.setResponse(response);
		try {
			ConfluenceActionSupport action = (ConfluenceActionSupport) host.create(Class.forName(element.getAttribute("class")));
			stack.push(action);
			// Webwork's parameters interceptor: each request parameter through the setter of its name.
			for (PropertyDescriptor property : Introspector.getBeanInfo(action.getClass()).getPropertyDescriptors()) {
				String value = request.getParameter(property.getName());
				Class<?> type = property.getPropertyType();
				// Only String, boolean and Boolean properties with a setter are filled, from a
				// parameter named exactly like the property; Webwork's parameters interceptor also
				// converts other types and sets nested properties through OGNL, which this loop
				// leaves untouched.
				if (value != null && property.getWriteMethod() != null && (type == String.class || type == boolean.class || type == Boolean.class)) {
					property.getWriteMethod().invoke(action, type == String.class ? value : Boolean.valueOf(value));
				}
			}
			String key = request.getParameter("key");
			if (action instanceof SpaceAware && key != null) {
				((SpaceAware) action).setSpace(host.spaceManager.getSpace(key));
			}
			String pageId = request.getParameter("pageId");
			if (action instanceof AbstractPageAwareAction && pageId != null) {
				((AbstractPageAwareAction) action).setPage(host.pageManager.getAbstractPage(Long.parseLong(pageId)));
			}
			if (!action.isPermitted()) {
				response.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
			}
			String method = element.getAttribute("method").isEmpty() ? "execute" : element.getAttribute("method");
			String outcome = (String) action.getClass().getMethod(method).invoke(action);
			NodeList results = element.getElementsByTagName("result");
			for (int i = 0; i < results.getLength(); i++) {
				Element result = (Element) results.item(i);
				if (result.getAttribute("name").equals(outcome)) {
					String location = result.getTextContent().trim();
					// Only the redirect type is handled apart; a result of any other type is
					// rendered as a Velocity template, whereas xwork picks the result class from
					// the declared type.
					if (result.getAttribute("type").equals("redirect")) {
						response.sendRedirect(request.getContextPath() + location);
						return;
					}
					VelocityContext velocityContext = new VelocityContext();
					velocityContext.put("action", action);
					velocityContext.put("req", request);
					velocityContext.put("i18n", host.i18nResolver);
					velocityContext.put("generalUtil", new GeneralUtil());
					response.setContentType("text/html;charset=UTF-8");
					// The template is rendered on its own with just action, req, i18n and
					// generalUtil in its context, while Confluence puts many more objects in the
					// context and wraps the page in its decorators.
					velocity.mergeTemplate(location, "UTF-8", velocityContext, response.getWriter());
					return;
				}
			}
			throw new ServletException("No result " + outcome + " for action " + element.getAttribute("name"));
		} catch (InvocationTargetException e) {
			throw new ServletException(e.getCause());
		} catch (ReflectiveOperationException | java.beans.IntrospectionException e) {
			throw new ServletException(e);
		} finally {
			ActionContext.setContext(null);
		}
	}

	/** PLUGINKEY:WEBRESOURCEKEY/NAME; false when the descriptor declares no such resource. */
	private boolean resource(String path, HttpServletResponse response) throws IOException {
		String prefix = host.descriptor.getDocumentElement().getAttribute("key") + ":";
		String[] parts = path.split("/", 2);
		Element webResource = parts.length < 2 || !parts[0].startsWith(prefix) ? null
				: host.element("web-resource", "key", parts[0].substring(prefix.length()));
		NodeList resources = webResource == null ? null : webResource.getElementsByTagName("resource");
		for (int i = 0; resources != null && i < resources.getLength(); i++) {
			Element resource = (Element) resources.item(i);
			if (resource.getAttribute("name").equals(parts[1])) {
				response.setContentType(getServletContext().getMimeType(parts[1]));
				try (InputStream in = getClass().getClassLoader().getResourceAsStream(resource.getAttribute("location"))) {
					IO.copy(in, response.getOutputStream());
				}
				return true;
			}
		}
		return false;
	}

	/** The web-items' links; one for each space where the link names $space, each page where it names $page. */
	private void home(HttpServletResponse response) throws IOException {
		GeneralUtil util = new GeneralUtil();
		StringBuilder html = new StringBuilder("<html><head><title>Stand-in Confluence</title></head><body><h1>Stand-in Confluence</h1><ul>\n");
		NodeList items = host.descriptor.getElementsByTagName("web-item");
		for (int i = 0; i < items.getLength(); i++) {
			Element item = (Element) items.item(i);
			String label = util.htmlEncode(item.getElementsByTagName("label").item(0).getTextContent().trim());
			String link = item.getElementsByTagName("link").item(0).getTextContent().trim();
			VelocityContext context = new VelocityContext();
			if (link.contains("$space")) {
				for (Space space : host.spaceManager.getAllSpaces()) {
					context.put("space", space);
					link(html, label + " (space " + util.htmlEncode(space.getKey()) + ")", link, context);
				}
			} else if (link.contains("$page")) {
				for (ContentEntityObject content : host.pageManager.getAll()) {
					if (content instanceof AbstractPage && !content.isDeleted()) {
						context.put("page", content);
						link(html, label + " (" + util.htmlEncode(content.getTitle()) + ")", link, context);
					}
				}
			} else {
				link(html, label, link, context);
			}
		}
		response.setContentType("text/html;charset=UTF-8");
		response.getWriter().append(html).append("</ul></body></html>\n");
	}

	private void link(StringBuilder html, String label, String link, VelocityContext context) {
		StringWriter href = new StringWriter();
		velocity.evaluate(context, href, "web-item", link);
		html.append("<li><a href=\"").append(new GeneralUtil().htmlEncode(href.toString())).append("\">").append(label).append("</a></li>\n");
	}
}
