package com.dalrotix.sav;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrotix.sav.activity.HomeActivity;
import com.dalrotix.sav.activity.MainActivity;
import com.dalrotix.sav.activity.PrequalificationActivity;
import com.dalrotix.sav.bean.User;
import com.dalrotix.sav.host.Host;
import com.dalrotix.sav.ods.OdsProcessEligibility;
import com.dalrotix.sav.provider.InitParametersProvider;
import com.dalrotix.sav.provider.PrequalifProvider;
import com.dalrotix.sav.bean.EligibilitePrequalification;
import com.sightcall.universal.Universal;
import com.sightcall.universal.event.UniversalStatusEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** Runs the app in the host with the web service stand-in; each test starts from a fresh app state. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/** Accounts of stubs/server/data/accounts.csv. */
	protected static final String SUBSCRIBED_WITH_BUTTON = "marie.durand@example.com";
	protected static final String SUBSCRIBED = "paul.martin@example.com";
	protected static final String NOT_SUBSCRIBED = "lea.bernard@example.com";

	protected Host host;

	@Before
	public void startHost() throws Exception {
		// The server is started before the host, so the first screen's requests can reach it.
		Host.startServer();
		host = new Host();
		// Static state outlives a test in the same JVM. Each piece is reset so no test sees what
		// the previous one left.
		InitParametersProvider.me = null;
		PrequalifProvider.getInstance().setPrequalifList(new ArrayList<EligibilitePrequalification>());
		OdsProcessEligibility.setEligibilityDirty();
		PrequalificationActivity.clearCall();
		MainActivity.videoTimeout = false;
		// Any call left by an earlier test is stopped, so status checks start from a stopped call.
		Universal.stop();
	}

	@After
	public void stopHost() {
		// Every screen is closed, so none leaks into the next test.
		host.closeAll();
	}

	protected static Context app() {
		return Host.application();
	}

	/** Stores the account as the app does after a login, with the CGS accepted. */
	protected static void storeUser(String email, String password, String id, String phone) {
		User.saveAsCurrentUser(app(), email, password, id, phone, null);
		// Without this flag, a stored user would be sent to CGS instead of home.
		app().getSharedPreferences("cgs", Context.MODE_PRIVATE).edit().putBoolean("cgs_accepted", true).commit();
	}

	/** Ends the threads that MainActivity.showFor leaves repeating a toast: the call goes active until none is left. */
	protected static void endRepeatedToasts(MainActivity screen) throws InterruptedException {
		while (true) {
			boolean left = false;
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				// Threads of classes nested in MainActivity have names starting with
				// MainActivity$, such as MainActivity$1.
				left |= thread.isAlive() && thread.getClass().getName().startsWith(MainActivity.class.getName() + "$");
			}
			if (!left) {
				return;
			}
			// An active status stops the repeating. The loop checks again 20 ms later until no
			// such thread is alive.
			screen.onStatusEvent(new UniversalStatusEvent(Universal.Status.ACTIVE));
			Thread.sleep(20);
		}
	}

	protected static String text(int id) {
		return app().getString(id);
	}

	/** Opens HomeActivity as its button or a link does. */
	protected Activity openHome() {
		return host.launch(new Intent(app(), HomeActivity.class));
	}

	/** Waits for a toast with this text, which MainActivity.showFor shows from its own thread. */
	protected static void awaitToast(String text) throws InterruptedException {
		// The wait is at most 100 tries of 20 ms, about 2 s. The assert then names the missing
		// text.
		for (int i = 0; i < 100 && !ShadowToast.showedToast(text); i++) {
			Thread.sleep(20);
		}
		assertTrue(text, ShadowToast.showedToast(text));
	}

	protected static String latestToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The first view of the screen showing exactly this text, or null. */
	protected static TextView findText(Activity activity, String text) {
		return findText(activity.getWindow().getDecorView(), text);
	}

	private static TextView findText(View view, String text) {
		// isShown skips hidden views, so text on a closed popup or a collapsed row does not match.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			// The search is depth-first and returns the first match in child order.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Taps the popup button that shows this label, as a finger does (down, then up). */
	protected void tapPopupButton(String label) {
		// The label's parent is the tappable view. A label not on screen makes findText return
		// null and this line fails.
		View button = (View) findText(host.top(), label).getParent();
		// A down then up event at time 0 and point 0,0 goes through the touch path, not
		// performClick.
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		host.follow();
	}

	protected void click(int id) {
		host.top().findViewById(id).performClick();
		// follow runs the intents and posted work the click started.
		host.follow();
	}
}
