/*
 * Stand-in for the Android system that hosts the app, on Robolectric: it starts the activities
 * that the app asks for (resolving links through the manifest), keeps their stack with the back
 * and CLEAR_TOP rules, runs the main looper and waits for the app's background tasks, and draws a
 * screen to PNG. It also starts the web service stand-in where the app's settings point.
 * See stubs/README.md.
 */
package com.dalrotix.sav.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import com.dalrotix.sav.server.SavServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

public class Host {

	private static SavServer server;
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final Set<ActivityController<? extends Activity>> stopped = new HashSet<>();

	/** Starts the web service stand-in, once, on the port of the app's settings. */
	public static synchronized SavServer startServer() throws IOException {
		if (server == null) {
			server = new SavServer(SavServer.DEFAULT_DATA).start(SavServer.appPort());
		}
		return server;
	}

	public static Application application() {
		return RuntimeEnvironment.getApplication();
	}

	/** The launcher intent of the manifest. */
	public static Intent launcherIntent() {
		Application app = application();
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	/** Starts the activity of the intent as the system would, then whatever it starts in turn. */
	public Activity launch(Intent intent) {
		start(intent);
		return follow();
	}

	/** Runs the app until it waits on nothing, starting the activities it asked for and dropping finished ones. */
	public Activity follow() {
		for (int round = 0; round < 50; round++) {
			settle();
			Intent next = shadowOf(application()).getNextStartedActivity();
			if (next != null) {
				// an intent for another package (the permission dialog) is left to it
				if (next.getPackage() == null || next.getPackage().equals(application().getPackageName())) {
					start(next);
				}
			} else if (!dropFinished()) {
				return top();
			}
		}
		throw new IllegalStateException("the app keeps starting activities");
	}

	/** Lets time pass on the main looper, then follows what the app did. */
	public Activity advance(Duration duration) {
		shadowOf(Looper.getMainLooper()).idleFor(duration);
		return follow();
	}

	/**
	 * Delivers a broadcast as Android does: each matching receiver gets the context it was
	 * registered on. Robolectric records an activity's receivers under the application's context,
	 * so the activity is found as the open screen that holds the receiver.
	 */
	public Activity sendBroadcast(Intent intent) throws IllegalAccessException {
		for (ShadowApplication.Wrapper wrapper : shadowOf(application()).getRegisteredReceivers()) {
			if (wrapper.getIntentFilter().matchAction(intent.getAction())) {
				// onReceive runs at once on the caller's thread here, unlike Android, which
				// delivers the broadcast later on the main thread.
				wrapper.getBroadcastReceiver().onReceive(registeredOn(wrapper), intent);
			}
		}
		return follow();
	}

	private Context registeredOn(ShadowApplication.Wrapper wrapper) throws IllegalAccessException {
		for (Activity screen : screens()) {
			for (Class<?> type = screen.getClass(); type != Activity.class; type = type.getSuperclass()) {
				for (Field field : type.getDeclaredFields()) {
					field.setAccessible(true);
					if (!Modifier.isStatic(field.getModifiers()) && field.get(screen) == wrapper.getBroadcastReceiver()) {
						return screen;
					}
				}
			}
		}
		return wrapper.getContext();
	}

	public Activity back() {
		top().onBackPressed();
		return follow();
	}

	/** The user leaves the app: the top screen is paused and stopped. */
	public void leave() {
		stop(stack.get(stack.size() - 1));
		settle();
	}

	/** The user comes back to the app. */
	public Activity comeBack() {
		if (stopped.remove(stack.get(stack.size() - 1))) {
			stack.get(stack.size() - 1).restart().start().resume();
		}
		return follow();
	}

	/** Destroys every open screen, as the system does when the app's task goes. */
	public void closeAll() {
		while (!stack.isEmpty()) {
			destroy(stack.remove(stack.size() - 1));
		}
		settle();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	public List<Activity> screens() {
		List<Activity> screens = new ArrayList<>();
		for (ActivityController<? extends Activity> controller : stack) {
			screens.add(controller.get());
		}
		return screens;
	}

	/** Runs what the main looper holds now and waits for the app's background tasks, until both are quiet. */
	public static void settle() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long deadline = System.currentTimeMillis() + 30000;
		for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < deadline;) {
			shadowOf(Looper.getMainLooper()).idle();
			if (pool.getActiveCount() == 0 && pool.getQueue().isEmpty()) {
				quiet++;
			} else {
				quiet = 0;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Draws the whole window of the activity into a PNG file. */
	public static File drawPng(Activity activity, File file) throws IOException {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent) {
		String className;
		if (intent.getComponent() != null) {
			className = intent.getComponent().getClassName();
		} else {
			ResolveInfo info = application().getPackageManager().resolveActivity(intent, 0);
			if (info == null) {
				// A manifest miss throws IllegalStateException here, where Android's startActivity
				// throws ActivityNotFoundException.
				throw new IllegalStateException("no activity of the manifest takes " + intent);
			}
			className = info.activityInfo.name;
		}
		Class<? extends Activity> type;
		try {
			type = (Class<? extends Activity>) Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (stack.get(i).get().getClass() == type) {
					while (stack.size() > i) {
						destroy(stack.remove(stack.size() - 1));
					}
					break;
				}
			}
		}
		if (!stack.isEmpty()) {
			stop(stack.get(stack.size() - 1));
		}
		stack.add(Robolectric.buildActivity(type, intent).setup());
	}

	/** Destroys the finished screens and resumes the one then on top; false when none had finished. */
	private boolean dropFinished() {
		boolean dropped = false;
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (stack.get(i).get().isFinishing()) {
				destroy(stack.remove(i));
				dropped = true;
			}
		}
		if (dropped && !stack.isEmpty() && stopped.remove(stack.get(stack.size() - 1))) {
			stack.get(stack.size() - 1).restart().start().resume();
		}
		return dropped;
	}

	private void stop(ActivityController<? extends Activity> controller) {
		if (stopped.add(controller)) {
			controller.pause().stop();
		}
	}

	private void destroy(ActivityController<? extends Activity> controller) {
		stop(controller);
		stopped.remove(controller);
		controller.destroy();
	}
}
