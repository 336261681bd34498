/*
 * Stand-in for the video-call SDK, a host service that is not rebuilt here: no call is placed,
 * only the statuses and events the app reacts to. See stubs/README.md.
 */
package com.sightcall.universal;

import android.net.Uri;

import com.sightcall.universal.event.UniversalStatusEvent;

import net.rtccloud.sdk.Event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * start goes CONNECTING and stop goes IDLE; each change of status reaches, on the caller's thread,
 * the @Event methods of the registered objects that take a UniversalStatusEvent.
 */
public final class Universal {

	public enum Status {
		IDLE, CONNECTING, ACTIVE
	}

	private static final List<Object> REGISTERED = new CopyOnWriteArrayList<Object>();
	private static Status status = Status.IDLE;

	public static void register(Object receiver) {
		if (!REGISTERED.contains(receiver)) {
			REGISTERED.add(receiver);
		}
	}

	public static void unregister(Object receiver) {
		REGISTERED.remove(receiver);
	}

	public static void start(Uri uri) {
		setStatus(Status.CONNECTING);
	}

	public static void stop() {
		setStatus(Status.IDLE);
	}

	public static boolean is(Status expected) {
		return status == expected;
	}

	private static void setStatus(Status newStatus) {
		if (status != newStatus) {
			status = newStatus;
			post(new UniversalStatusEvent(newStatus));
		}
	}

	private static void post(Object event) {
		for (Object receiver : REGISTERED) {
			for (Method method : receiver.getClass().getMethods()) {
				Class<?>[] parameters = method.getParameterTypes();
				if (method.isAnnotationPresent(Event.class) && parameters.length == 1 && parameters[0].isInstance(event)) {
					try {
						method.invoke(receiver, event);
					} catch (IllegalAccessException e) {
						throw new IllegalStateException(e);
					} catch (InvocationTargetException e) {
						throw new IllegalStateException(e.getCause());
					}
				}
			}
		}
	}
}
