/*
 * Checks the rules under the call screens: the colour filter built from a colour string, the
 * blinking of the dring colours, the dp sizing of popup buttons, the error screen opened for each
 * failed dring answer, the waiting-time toasts and the permission request codes. Most tests open
 * Home through home(), then call the activity's methods directly and read views, started intents
 * or toasts.
 */
package com.dalrotix.sav.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dalrotix.sav.AppTestBase;
import com.dalrotix.sav.R;
import com.dalrotix.sav.host.Host;
import com.dalrotix.sav.popup.PopUp;
import com.ocito.ods.OdsResponse;
import com.sightcall.universal.event.UniversalAgentRequestEvent;
import com.sightcall.universal.model.AgentRequest;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** The rules under the call jobs: blinking, colour filter, dring errors, waiting times, permissions. */
public class CallRulesTest extends AppTestBase {

	/**
	 * Stores a subscribed user with a button and opens Home through the host; the cast holds only
	 * if Home ends on top.
	 */
	private HomeActivity home() {
		storeUser(SUBSCRIBED_WITH_BUTTON, "Soleil2024", "100245", "0612345678");
		return (HomeActivity) openHome();
	}

	/**
	 * A dring answer with the given status, three comma-separated colours, and on and off
	 * durations of 1500 and 500.
	 */
	private static Map<String, String> dring(String status) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("status", status);
		map.put("color", "#ff0000,#ffffff,#0000ff");
		map.put("display_duration_on", "1500");
		map.put("display_duration_off", "500");
		return map;
	}

	/**
	 * Reads the matrix of the filter now on the backgroundColor image, for comparison with
	 * expected.
	 */
	private static float[] tint(HomeActivity home) {
		ColorMatrix matrix = new ColorMatrix();
		((ColorMatrixColorFilter) ((ImageView) home.findViewById(R.id.backgroundColor)).getDrawable().getColorFilter()).getColorMatrix(matrix);
		return matrix.getArray();
	}

	/**
	 * The matrix getColorFilter builds for a colour, used as the reference for what the blinking
	 * shows.
	 */
	private static float[] expected(HomeActivity home, String color) {
		ColorMatrix matrix = new ColorMatrix();
		home.getColorFilter(color).getColorMatrix(matrix);
		return matrix.getArray();
	}

	@Test
	public void colourFilterDrivesEveryChannelFromTheRedOfTheSource() {
		HomeActivity home = home();
		ColorMatrix matrix = new ColorMatrix();
		home.getColorFilter("#80336699").getColorMatrix(matrix);
		// Every output channel takes the source red only. For "#80336699" and a source red of 255,
		// red becomes 0x33, green 0x66, blue 0x99, and alpha 0x80 plus the source alpha, which is
		// the 1 in the last row.
		assertArrayEquals(new float[] {
				0x33 / 255f, 0, 0, 0, 0,
				0x66 / 255f, 0, 0, 0, 0,
				0x99 / 255f, 0, 0, 0, 0,
				0x80 / 255f, 0, 0, 1, 0}, matrix.getArray(), 0.0001f);
	}

	@Test
	public void blinkingShowsOneColourPerCycleInTurnAndWhiteAsTheWhiteButton() {
		HomeActivity home = home();
		// The dring answer, passed under request code 4 as in the error test, gives the colours
		// the animation cycles through.
		home.onRequestSuccess(new OdsResponse(200, dring("OK"), null), 4);
		HomeActivity.BlinkingAnimation blink = home.new BlinkingAnimation(500, 1500, 10);
		View white = home.findViewById(R.id.meRapellerBtnBlanc);
		Transformation t = new Transformation();
		// Each pass is one cycle: at 0.2 the tint is white with the white button hidden, then at
		// 0.3 and 0.9 the cycle's colour shows. The fourth pass wraps back to the first colour,
		// and the white button is visible only while the colour is white.
		String[] colours = {"#ff0000", "#ffffff", "#0000ff", "#ff0000"};
		for (String colour : colours) {
			blink.applyTransformation(0.2f, t);
			assertArrayEquals(expected(home, "#ffffff"), tint(home), 0.0001f);
			assertEquals(View.GONE, white.getVisibility());
			blink.applyTransformation(0.3f, t);
			blink.applyTransformation(0.9f, t);
			assertArrayEquals(colour, expected(home, colour), tint(home), 0.0001f);
			assertEquals(colour.equals("#ffffff") ? View.VISIBLE : View.GONE, white.getVisibility());
		}
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void popupButtonLabelsAreSizedInDpOnADenseScreen() {
		HomeActivity home = home();
		// Opening the popup from the call-back button lays out the OUI label measured below; 120
		// dp less 20 gives 100 dp, or 200 px.
		click(R.id.meRapellerBtn);
		// half of the 240 dp row, less 20 dp for the caps and the gap, at 2 px a dp
		assertEquals(200, findText(home, "OUI").getLayoutParams().width);
	}

	@Test
	public void popupScreenWithoutAViewClosesInsteadOfCrashing() {
		HomeActivity home = home();
		// The popup is started with no view of its own; follow must end with the same Home
		// instance on top again.
		new PopUp(home, (RelativeLayout) home.findViewById(R.id.globalLayout)).startPopup();
		assertSame(home, host.follow());
	}

	@Test
	public void dringAnswerKoOrWithoutConnectionOpensTheRightErrorScreen() {
		HomeActivity home = home();
		// Each case pairs an answer with the expected erreur_network extra: KO, a missing map or a
		// null answer give false, and a 501 gives true.
		Object[][] cases = {
				{new OdsResponse(200, dring("KO"), null), false},
				{new OdsResponse(200, null, null), false},
				{null, false},
				{new OdsResponse(501, null, null), true},
		};
		for (Object[] c : cases) {
			home.onRequestSuccess((OdsResponse) c[0], 4);
			Intent error = shadowOf(Host.application()).getNextStartedActivity();
			assertEquals(ErreurWebServiceActivity.class.getName(), error.getComponent().getClassName());
			// The default is the opposite of the expected value, so a missing extra fails the
			// assertion instead of passing by default.
			assertEquals(c[1], error.getBooleanExtra("erreur_network", !(Boolean) c[1]));
		}
	}

	@Test
	public void waitingTimeIsToldByMinuteBucketAndFallsThroughAsWritten() throws Exception {
		// The error screen is launched and used as a MainActivity, whose handler turns agent
		// request events into toasts.
		MainActivity screen = (MainActivity) host.launch(new Intent(app(), ErreurWebServiceActivity.class));
		// Waiting times go by whole-minute buckets: 60 s is under a minute, 61 s already under 2,
		// 121 s under 3, 240 s under 4, 300 s under 5 and 301 s over 5. ATTENDEE_REQUEST is told
		// the same way as WAITING_TIME.
		String wait = "Le temps d’attente pour obtenir l’un de nos conseillers est estimé ";
		Object[][] cases = {
				{AgentRequest.Status.WAITING_TIME, 60, wait + "à moins d'une minute"},
				{AgentRequest.Status.ATTENDEE_REQUEST, 61, wait + "à moins de 2 minutes"},
				{AgentRequest.Status.WAITING_TIME, 121, wait + "à moins de 3 minutes"},
				{AgentRequest.Status.WAITING_TIME, 240, wait + "à moins de 4 minutes"},
				{AgentRequest.Status.WAITING_TIME, 300, wait + "à moins de 5 minutes"},
				{AgentRequest.Status.WAITING_TIME, 301, wait + "à plus de 5 minutes"},
				{AgentRequest.Status.SERVICE_UNAVAILABLE, 0, "En raison d’un incident technique, votre demande ne pourra aboutir. Nous vous invitons à nous recontacter ultérieurement."},
		};
		for (Object[] c : cases) {
			screen.onUniversalAgentRequestEvent(new UniversalAgentRequestEvent(new AgentRequest((AgentRequest.Status) c[0], (Integer) c[1])));
			awaitToast((String) c[2]);
		}
		// AGENT_UNAVAILABLE must show some toast; the loop waits up to 50 times 20 ms, one second,
		// for the count to grow, without checking the text.
		int shown = ShadowToast.shownToastCount();
		screen.onUniversalAgentRequestEvent(new UniversalAgentRequestEvent(new AgentRequest(AgentRequest.Status.AGENT_UNAVAILABLE, 0)));
		for (int i = 0; i < 50 && ShadowToast.shownToastCount() == shown; i++) {
			Thread.sleep(20);
		}
		assertEquals(true, ShadowToast.shownToastCount() > shown);
		endRepeatedToasts(screen);
	}

	@Test
	public void permissionRequestCodesFollowWhatIsMissingAndRefusalsAreTold() {
		HomeActivity home = home();
		TypeAssistanceActivity choice = (TypeAssistanceActivity) host.launch(new Intent(app(), TypeAssistanceActivity.class));
		// Denying both permissions before each grant resets the state. The codes follow what is
		// still missing: 100 for both, 101 when only the camera is missing, 102 when only audio
		// is, and -1 when none is. Both screens must give the same code.
		String[][] grants = {{}, {Manifest.permission.RECORD_AUDIO}, {Manifest.permission.CAMERA}, {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}};
		int[] codes = {100, 101, 102, -1};
		for (int i = 0; i < grants.length; i++) {
			shadowOf(Host.application()).denyPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
			shadowOf(Host.application()).grantPermissions(grants[i]);
			assertEquals(codes[i], choice.shouldAskForPermission(app()));
			assertEquals(codes[i], home.shouldAskForPermission(app()));
		}
		int denied = PackageManager.PERMISSION_DENIED;
		int granted = PackageManager.PERMISSION_GRANTED;
		// Each code's refusal shows the message for the permissions it asked for and starts no
		// screen, even when some results are granted or the results are empty.
		Object[][] refusals = {
				{100, new int[] {granted, denied}, R.string.permissions_record_audio_camera_required},
				{101, new int[] {denied}, R.string.permission_camera_required},
				{102, new int[] {}, R.string.permission_record_audio_required},
		};
		for (Object[] r : refusals) {
			choice.onRequestPermissionsResult((Integer) r[0], new String[0], (int[]) r[1]);
			assertEquals(app().getString((Integer) r[2]), ShadowToast.getTextOfLatestToast());
			assertEquals(null, shadowOf(Host.application()).getNextStartedActivity());
		}
	}
}
