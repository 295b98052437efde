// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package bucket.core.persistence.hibernate;

import com.atlassian.bonnie.Handle;

public class HibernateHandle implements Handle {
	private final String className;
	private final long id;

	public HibernateHandle(String className, long id) {
		this.className = className;
		this.id = id;
	}

	public String getClassName() {
		return className;
	}

	public long getId() {
		return id;
	}
}
