// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package bucket.core.persistence.hibernate;

import com.atlassian.bonnie.Handle;

public class HibernateHandle implements Handle {
	private final long id;

	public HibernateHandle(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}
}
