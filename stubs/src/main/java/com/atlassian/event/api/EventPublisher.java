// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.event.api;

public interface EventPublisher {
	void register(Object listener);

	void unregister(Object listener);

	void publish(Object event);
}
