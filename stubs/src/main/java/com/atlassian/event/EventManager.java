// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.event;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The one event bus: each published event goes, on the publishing thread, to every registered
 * object's @EventListener methods whose parameter type accepts it.
 */
public class EventManager implements EventPublisher {
	private final List<Object> listeners = new CopyOnWriteArrayList<Object>();

	@Override
	public void register(Object listener) {
		listeners.add(listener);
	}

	@Override
	public void unregister(Object listener) {
		listeners.remove(listener);
	}

	public void publishEvent(Object event) {
		publish(event);
	}

	@Override
	public void publish(Object event) {
		for (Object listener : listeners) {
			for (Method method : listener.getClass().getMethods()) {
				if (method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1
						&& method.getParameterTypes()[0].isInstance(event)) {
					try {
						method.invoke(listener, event);
					} catch (IllegalAccessException | InvocationTargetException e) {
						throw new IllegalStateException("Event listener failed: " + method, e);
					}
				}
			}
		}
	}
}
