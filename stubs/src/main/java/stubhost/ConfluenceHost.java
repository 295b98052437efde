// Stand-in for Confluence (stubs/): the short host program that loads the plug-in from its
// descriptor, as Confluence does, and serves it on localhost. It is no part of the plug-in.
package stubhost;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.thumbnail.ThumbnailManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.event.EventManager;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Path;
import javax.xml.parsers.DocumentBuilderFactory;

import org.codehaus.jackson.jaxrs.JacksonJaxbJsonProvider;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.context.annotation.AnnotationConfigUtils;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ConfluenceHost {
	public final EventManager eventManager = new EventManager();
	public final PageManager pageManager = new PageManager();
	public final SpaceManager spaceManager = new SpaceManager(pageManager);
	public final LabelManager labelManager = new LabelManager(spaceManager);
	public final AttachmentManager attachmentManager = new AttachmentManager(pageManager, eventManager);
	public final com.atlassian.user.UserManager userManager = new com.atlassian.user.UserManager();
	/** Content by the ref that the content file gives it. */
	public final Map<String, ContentEntityObject> refs = new HashMap<String, ContentEntityObject>();
	public final Document descriptor;
	public final I18nResolver i18nResolver;
	private final GenericApplicationContext context = new GenericApplicationContext();
	private Server server;

	/** Builds the model from the content file (none when null) and loads the plug-in. */
	public ConfluenceHost(String contentFile) throws Exception {
		if (contentFile != null) {
			new ContentLoader(this).load(contentFile);
		}
		descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(getClass().getClassLoader().getResourceAsStream("atlassian-plugin.xml"));
		i18nResolver = new I18nResolver(ResourceBundle.getBundle(
				element("resource", "type", "i18n").getAttribute("location").replace('/', '.')));
		ConfluenceIndexer indexer = new ConfluenceIndexer();
		Object[][] services = {{"eventManager", eventManager}, {"pageManager", pageManager}, {"contentEntityManager", pageManager},
				{"spaceManager", spaceManager}, {"labelManager", labelManager}, {"attachmentManager", attachmentManager},
				{"userManager", userManager}, {"salUserManager", new com.atlassian.sal.api.user.UserManager(userManager)},
				{"i18nResolver", i18nResolver}, {"confluenceIndexer", indexer}, {"searchManager", new SearchManager(pageManager, indexer)},
				{"thumbnailManager", new ThumbnailManager()}, {"pluginSettingsFactory", new PluginSettingsFactory()},
				{"xhtmlContent", new XhtmlContent()}, {"longRunningTaskManager", new LongRunningTaskManager()},
				{"bandanaManager", new BandanaManager()}, {"transactionTemplate", new TransactionTemplate()},
				{"permissionManager", new PermissionManager()}, {"spacePermissionManager", new SpacePermissionManager()},
				{"pluginLicenseManager", new PluginLicenseManager()}};
		for (Object[] service : services) {
			context.getBeanFactory().registerSingleton((String) service[0], service[1]);
		}
		AnnotationConfigUtils.registerAnnotationConfigProcessors(context);
		NodeList components = descriptor.getElementsByTagName("component");
		for (int i = 0; i < components.getLength(); i++) {
			Element component = (Element) components.item(i);
			GenericBeanDefinition definition = new GenericBeanDefinition();
			definition.setBeanClassName(component.getAttribute("class"));
			definition.setAutowireMode(AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR);
			context.registerBeanDefinition(component.getAttribute("key"), definition);
		}
		context.refresh();
		NodeList imports = descriptor.getElementsByTagName("component-import");
		for (int i = 0; i < imports.getLength(); i++) {
			// A component-import is only looked up by its interface among the beans registered
			// above, so it fails when none has that type, whereas Confluence imports it as an OSGi
			// service.
			context.getBean(Class.forName(((Element) imports.item(i)).getAttribute("interface")));
		}
	}

	public <T> T getBean(Class<T> type) {
		return context.getBean(type);
	}

	/** Creates an object of the plug-in with its constructor and setters injected. */
	public <T> T create(Class<T> type) {
		AutowireCapableBeanFactory factory = context.getAutowireCapableBeanFactory();
		@SuppressWarnings("unchecked")
		T bean = (T) factory.autowire(type, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
		factory.autowireBeanProperties(bean, AutowireCapableBeanFactory.AUTOWIRE_BY_NAME, false);
		return bean;
	}

	/** The first descriptor element of that name whose attribute has that value. */
	public Element element(String name, String attribute, String value) {
		NodeList elements = descriptor.getElementsByTagName(name);
		for (int i = 0; i < elements.getLength(); i++) {
			if (attribute == null || value.equals(((Element) elements.item(i)).getAttribute(attribute))) {
				return (Element) elements.item(i);
			}
		}
		return null;
	}

	/** Serves the plug-in on localhost at the port (0 takes a free one) and returns the port. */
	public int start(int port) throws Exception {
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("localhost");
		connector.setPort(port);
		server.addConnector(connector);
		ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
		handler.addFilter(new FilterHolder(new BasicAuthFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));
		Element rest = element("rest", null, null);
		DefaultResourceConfig resources = new DefaultResourceConfig();
		resources.getSingletons().add(new JacksonJaxbJsonProvider());
		ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
		scanner.addIncludeFilter(new AnnotationTypeFilter(Path.class));
		// Only the first package element of the first rest module is scanned, while Confluence's
		// REST module takes every package the module declares.
		for (BeanDefinition resource : scanner.findCandidateComponents(rest.getElementsByTagName("package").item(0).getTextContent())) {
			resources.getSingletons().add(create(Class.forName(resource.getBeanClassName())));
		}
		handler.addServlet(new ServletHolder(new ServletContainer(resources)),
				"/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version") + "/*");
		handler.addServlet(new ServletHolder(new EditServlet(this)), "/edit");
		handler.addServlet(new ServletHolder(new ActionServlet(this)), "/");
		server.setHandler(handler);
		server.start();
		return connector.getLocalPort();
	}

	/** Stops serving and destroys the plug-in's components. */
	public void stop() throws Exception {
		if (server != null) {
			server.stop();
		}
		context.close();
	}

	/** HTTP Basic authentication against the content file's users. */
	private class BasicAuthFilter implements Filter {
		@Override
		public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
			HttpServletRequest request = (HttpServletRequest) req;
			String header = request.getHeader("Authorization");
			ConfluenceUser user = null;
			if (header != null && header.startsWith("Basic ")) {
				String[] credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
				user = userManager.getUser(credentials[0]);
				user = user != null && credentials.length == 2 && user.checkPassword(credentials[1]) ? user : null;
			}
			// Every request needs valid Basic credentials or gets 401, unlike Confluence, which
			// also accepts a login session and can admit anonymous users.
			if (user == null) {
				((HttpServletResponse) resp).setHeader("WWW-Authenticate", "Basic realm=\"Confluence\"");
				((HttpServletResponse) resp).sendError(HttpServletResponse.SC_UNAUTHORIZED);
				return;
			}
			final String name = user.getName();
			AuthenticatedUserThreadLocal.set(user);
			try {
				chain.doFilter(new HttpServletRequestWrapper(request) {
					@Override
					public String getRemoteUser() {
						return name;
					}
				}, resp);
			} finally {
				AuthenticatedUserThreadLocal.set(null);
			}
		}

		@Override
		public void init(FilterConfig filterConfig) {
		}

		@Override
		public void destroy() {
		}
	}

	public static void main(String[] args) throws Exception {
		ConfluenceHost host = new ConfluenceHost(args.length > 0 ? args[0] : null);
		int port = host.start(Integer.parseInt(System.getProperty("host.port", "8090")));
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				host.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}));
		System.out.println("Stand-in Confluence serves the plug-in at http://localhost:" + port + "/");
		host.server.join();
	}
}
