// Stand-in for Confluence (stubs/): builds the stand-in's content model from a content file.
package stubhost;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.labels.Labelable;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceStatus;
import com.atlassian.confluence.user.ConfluenceUser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;

/**
 * One item a line, fields split by "|", "#" starts a comment line:
 * user|name|password|admin (true/false)|grants (SPACEKEY:PERMISSION,...)
 * space|KEY|name|labels|archived (true/false)
 * page|ref|SPACEKEY|title|body|labels
 * blog|ref|SPACEKEY|title|posting day (yyyy/MM/dd)|body|labels
 * version|ref|newer body (the body before it becomes an earlier version)
 * comment|ref|page or blog ref|body
 * attachment|ref|page or blog ref|file name|size|comment|labels
 */
public class ContentLoader {
	private final ConfluenceHost host;

	public ContentLoader(ConfluenceHost host) {
		this.host = host;
	}

	public void load(String file) throws Exception {
		for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] f = (line + "|||||||").split("\\|", -1);
			switch (f[0]) {
			case "user":
				ConfluenceUser user = host.userManager.addUser(new ConfluenceUser(f[1], f[2], Boolean.parseBoolean(f[3])));
				for (String grant : f[4].split(",")) {
					if (grant.contains(":")) {
						user.grant(grant.split(":")[0], grant.split(":")[1]);
					}
				}
				break;
			case "space":
				Space space = host.spaceManager.createSpace(f[1], f[2]);
				label(space.getDescription(), f[3]);
				space.setSpaceStatus(Boolean.parseBoolean(f[4]) ? SpaceStatus.ARCHIVED : SpaceStatus.CURRENT);
				break;
			case "page":
				label(put(f[1], host.pageManager.createPage(host.spaceManager.getSpace(f[2]), f[3], f[4])), f[5]);
				break;
			case "blog":
				label(put(f[1], host.pageManager.createBlogPost(host.spaceManager.getSpace(f[2]), f[3], f[5],
						new SimpleDateFormat("yyyy/MM/dd").parse(f[4]))), f[6]);
				break;
			case "version":
				host.refs.get(f[1]).updateBody(f[2]);
				break;
			case "comment":
				put(f[1], host.pageManager.createComment((AbstractPage) host.refs.get(f[2]), f[3]));
				break;
			case "attachment":
				label(put(f[1], host.attachmentManager.createAttachment(host.refs.get(f[2]), f[3], Long.parseLong(f[4]), f[5])), f[6]);
				break;
			default:
				throw new IllegalArgumentException("Unknown content line: " + line);
			}
		}
	}

	private ContentEntityObject put(String ref, ContentEntityObject entity) {
		host.refs.put(ref, entity);
		return entity;
	}

	private void label(Labelable labelable, String labels) {
		for (String label : labels.split(",")) {
			if (!label.trim().isEmpty()) {
				host.labelManager.addLabel(labelable, label.trim());
			}
		}
	}
}
