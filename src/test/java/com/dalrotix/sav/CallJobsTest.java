/*
 * Exercises the call-back, the questionnaire, the choice between phone and video, the video-call
 * lifecycle, the physical button's settings, deep links and the confirmation screen through Host.
 * The helpers open home, read text from the top screen, tap questionnaire rows through their
 * parent view, grant camera and microphone, and start a video call by launching home with a
 * url_video extra. keepsScreenOn reads the keep-screen-on bit from the window flags.
 */
package com.dalrotix.sav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrotix.sav.activity.ConfigButtonActivity;
import com.dalrotix.sav.activity.ConnexionActivity;
import com.dalrotix.sav.activity.DemandePECActivity;
import com.dalrotix.sav.activity.ErreurWebServiceActivity;
import com.dalrotix.sav.activity.HomeActivity;
import com.dalrotix.sav.activity.PrequalificationActivity;
import com.dalrotix.sav.activity.TypeAssistanceActivity;
import com.dalrotix.sav.adapter.ListAssistanceIntegraleAdapter;
import com.dalrotix.sav.application.DalrotixSavApplication;
import com.dalrotix.sav.bean.EligibilitePrequalification;
import com.dalrotix.sav.bean.User;
import com.dalrotix.sav.provider.PrequalifProvider;
import com.dalrotix.sav.host.Host;
import com.dalrotix.sav.statiq.ConfigBoutonSingleton;
import com.sightcall.universal.Universal;
import com.sightcall.universal.event.UniversalAgentRequestEvent;
import com.sightcall.universal.model.AgentRequest;

import net.rtccloud.sdk.event.acd.AcdQueueEvent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Jobs 6, 7, 8, 9, 10, 12, 13 and 17 through the web service and video-call stand-ins. */
public class CallJobsTest extends AppTestBase {

	private HomeActivity home() {
		return (HomeActivity) openHome();
	}

	/**
	 * Always reads from the current top screen, so after a screen change it looks at the new one.
	 */
	private String shown(int id) {
		return ((TextView) host.top().findViewById(id)).getText().toString();
	}

	/** Taps the questionnaire row that shows this label. */
	private void tapRow(String label) {
		((View) findText(host.top(), label).getParent()).performClick();
		host.follow();
	}

	private static void grantVideoPermissions() {
		shadowOf(Host.application()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
	}

	/**
	 * Stores a subscribed user and grants both permissions first, so home can start connecting at
	 * once.
	 */
	private HomeActivity videoCall(String url) {
		storeUser(SUBSCRIBED, "Nuage88", "100318", "0698765432");
		grantVideoPermissions();
		return (HomeActivity) host.launch(new Intent(app(), HomeActivity.class).putExtra("url_video", url));
	}

	private static boolean keepsScreenOn(Activity activity) {
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	/**
	 * For a user with a button, the call-back asks for confirmation. OUI puts a message with the
	 * word rappel and the stored phone on screen, disables the button and starts the blinking
	 * animation.
	 */
	@Test
	public void job6_callBackFromHomeBlinksWithTheAnswerForItsDuration() {
		storeUser(SUBSCRIBED_WITH_BUTTON, "Soleil2024", "100245", "0612345678");
		HomeActivity home = home();
		click(R.id.meRapellerBtn);
		assertNotNull(findText(home, "Vous allez être recontacté par nos équipes. Souhaitez-vous lancer l’appel ?"));
		tapPopupButton("OUI");
		assertTrue(shown(R.id.textMsg).contains("rappel") && shown(R.id.textMsg).contains("0612345678"));
		assertFalse(home.findViewById(R.id.meRapellerBtn).isEnabled());
		assertTrue(home.findViewById(R.id.layoutMeRappeler).getAnimation() instanceof HomeActivity.BlinkingAnimation);

		// The host's first animation frame runs a whole blinking cycle (2 s here) at once.
		host.advance(Duration.ofSeconds(7));
		// At 7 s of host time the button is still disabled; by 10 s it is enabled again and the
		// message is back to the default prompt.
		assertFalse(home.findViewById(R.id.meRapellerBtn).isEnabled());
		host.advance(Duration.ofSeconds(3));
		assertTrue(home.findViewById(R.id.meRapellerBtn).isEnabled());
		assertEquals(text(R.string.appuyez_dalrotix_rapelle), shown(R.id.textMsg));
	}

	/**
	 * A user without a button reaches the questionnaire instead; each of the three top groups
	 * shows an icon.
	 */
	@Test
	public void job7_questionnaireOpensThreeLevelsAndACompetenceCallsBack() {
		storeUser(SUBSCRIBED, "Nuage88", "100318", "0698765432");
		home();
		click(R.id.meRapellerBtn);
		Activity questionnaire = host.top();
		assertTrue(questionnaire instanceof PrequalificationActivity);
		for (String group : new String[] {"Télévision", "Électroménager", "Box internet"}) {
			View row = (View) findText(questionnaire, group).getParent();
			assertNotNull(group, ((ImageView) row.findViewById(R.id.imageView)).getDrawable());
		}

		// Two taps go down two levels. The third tap, on a leaf, finishes the questionnaire and
		// returns home with that label in the message and the blinking started.
		tapRow("Télévision");
		assertNotNull(findText(questionnaire, "Pas d'image"));
		tapRow("Problème de son");
		assertNotNull(findText(questionnaire, "Son décalé avec l'image"));
		tapRow("Plus de son du tout");

		assertTrue(host.top() instanceof HomeActivity);
		assertTrue(questionnaire.isFinishing());
		assertTrue(shown(R.id.textMsg).contains("Plus de son du tout"));
		assertTrue(host.top().findViewById(R.id.layoutMeRappeler).getAnimation() instanceof HomeActivity.BlinkingAnimation);
	}

	@Test
	public void job7_aNewQuestionnaireShowsWhenAPictureArrives() throws Exception {
		storeUser(SUBSCRIBED, "Nuage88", "100318", "0698765432");
		home();
		click(R.id.meRapellerBtn);
		Activity questionnaire = host.top();
		List<EligibilitePrequalification> list = new ArrayList<EligibilitePrequalification>();
		list.add(new EligibilitePrequalification(new JSONObject("{\"competence\":\"BOX\",\"label\":\"Nouvelle box\"}")));
		// Replacing the list and signalling that a picture finished downloading rebuilds the rows:
		// the new entry appears and the old groups disappear.
		PrequalifProvider.getInstance().setPrequalifList(list);
		ExpandableListView categories = (ExpandableListView) questionnaire.findViewById(R.id.categoryList);
		((ListAssistanceIntegraleAdapter) categories.getExpandableListAdapter()).onDownloadImageFinish();
		host.follow();
		assertNotNull(findText(questionnaire, "Nouvelle box"));
		assertEquals(null, findText(questionnaire, "Télévision"));
	}

	@Test
	public void job7_job8_aFailedCallBackLeavesBackWorking() {
		storeUser(SUBSCRIBED, "Nuage88", "100318", "0698765432");
		home();
		click(R.id.meRapellerBtn);
		PrequalificationActivity questionnaire = (PrequalificationActivity) host.top();
		// without a competence no call-back can be asked: the error screen opens
		TypeAssistanceActivity choice = (TypeAssistanceActivity) host.launch(new Intent(app(), TypeAssistanceActivity.class));
		click(R.id.tel_layout);
		assertTrue(host.top() instanceof ErreurWebServiceActivity);
		assertSame(choice, host.back());
		host.back();
		assertSame(questionnaire, host.top());
		// An empty competence also opens the error screen, and back still reaches the
		// questionnaire and then home.
		questionnaire.onClickAssistance("");
		host.follow();
		assertTrue(host.top() instanceof ErreurWebServiceActivity);
		assertSame(questionnaire, host.back());
		assertTrue(host.back() instanceof HomeActivity);
	}

	@Test
	public void job8_videoCompetenceOffersPhoneOrVideoAfterPermissions() {
		storeUser(SUBSCRIBED, "Nuage88", "100318", "0698765432");
		home();
		click(R.id.meRapellerBtn);
		// The washing-machine leaf opens the choice screen. Its intent is kept so the same choice
		// can be launched again for the video branch after the phone branch returned home.
		tapRow("Électroménager");
		tapRow("Lave-linge qui ne démarre pas");
		TypeAssistanceActivity choice = (TypeAssistanceActivity) host.top();
		Intent choiceIntent = choice.getIntent();
		click(R.id.tel_layout);
		assertTrue(host.top() instanceof HomeActivity);
		assertTrue(shown(R.id.textMsg).contains("Lave-linge"));

		choice = (TypeAssistanceActivity) host.launch(choiceIntent);
		click(R.id.video_layout);
		// The video option first asks for both permissions with the activity's request code. The
		// result is then delivered by hand because Robolectric shows no system dialog.
		assertEquals(TypeAssistanceActivity.ASK_MULTIPLE_PERMISSION_REQUEST_CODE, shadowOf(choice).getLastRequestedPermission().requestCode);
		grantVideoPermissions();
		choice.onRequestPermissionsResult(TypeAssistanceActivity.ASK_MULTIPLE_PERMISSION_REQUEST_CODE,
				new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA},
				new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		// After the grant, the started intent carries a video URL with the stored client id and
		// phone. Once home receives it, the call is connecting and the wait message shows.
		assertEquals("boutondartypv://?sightcall=c77e02&pin=3390&displayname=idClient%7C100318%3Btel%7C0698765432",
				shadowOf(Host.application()).peekNextStartedActivity().getStringExtra("url_video"));
		host.follow();
		assertTrue(host.top() instanceof HomeActivity);
		assertTrue(Universal.is(Universal.Status.CONNECTING));
		assertEquals(text(R.string.video_wait_message), shown(R.id.textMsg));
	}

	@Test
	public void job9_videoCallWaitsKeepsScreenOnAndShowsAnAbort() throws Exception {
		// A started call is connecting, shows the wait message and the extra line, and keeps the
		// screen on.
		HomeActivity home = videoCall("boutondartypv://?sightcall=a41f9c&pin=5821");
		assertTrue(Universal.is(Universal.Status.CONNECTING));
		assertEquals(text(R.string.video_wait_message), shown(R.id.textMsg));
		assertEquals(View.VISIBLE, home.findViewById(R.id.textMsgBis).getVisibility());
		assertTrue(keepsScreenOn(home));

		host.leave();
		// An abort broadcast received while the screen is away stops the call at once. The abort
		// notice, the reset message and the cleared screen-on flag only show after the return.
		host.sendBroadcast(new Intent("com.dalrotix.sav.pvs.ABORT"));
		assertTrue(Universal.is(Universal.Status.IDLE));
		host.comeBack();
		assertNotNull(findText(home, text(R.string.video_abort)));
		assertEquals(text(R.string.appuyez_dalrotix_rapelle), shown(R.id.textMsg));
		assertFalse(keepsScreenOn(home));
	}

	@Test
	public void job9_backWhileConnectingOrTimeoutStopsTheCallAndOffersRetry() {
		HomeActivity home = videoCall("boutondartypv://?sightcall=a41f9c&pin=5821");
		// Three minutes do not reach the timeout, so back is what stops the call here and raises
		// the retry dialog; its positive button connects again and turns keep-screen-on back on.
		host.advance(Duration.ofMinutes(3));
		host.back();
		assertTrue(Universal.is(Universal.Status.IDLE));
		AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(R.string.retry_call_message), shadowOf(retry).getMessage().toString());
		retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.follow();
		assertTrue(Universal.is(Universal.Status.CONNECTING));
		assertTrue(keepsScreenOn(home));

		// the retried call gets its own five minutes
		host.advance(Duration.ofMinutes(3));
		// Three minutes after the retry the call is still connecting, and two minutes more end it.
		// The screen flag is cleared and a new dialog replaces the retry one, while home itself
		// stays open.
		assertTrue(Universal.is(Universal.Status.CONNECTING));
		host.advance(Duration.ofMinutes(2));
		assertTrue(Universal.is(Universal.Status.IDLE));
		assertFalse(keepsScreenOn(home));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() != retry);
		assertFalse(home.isFinishing());
	}

	@Test
	public void job9_callFromADeepLinkClosesTheScreenWhenItEnds() {
		storeUser(SUBSCRIBED, "Nuage88", "100318", "0698765432");
		grantVideoPermissions();
		// A web link with a pin opens home, marks the call as started from a deep link and starts
		// connecting. Stopping the call then finishes home.
		Activity home = host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://video-link.example/v/9f3e1d?pin=7710")));
		assertTrue(home instanceof HomeActivity);
		assertTrue(((DalrotixSavApplication) app()).videoCallFromDeeplink);
		assertTrue(Universal.is(Universal.Status.CONNECTING));
		Universal.stop();
		assertTrue(home.isFinishing());
	}

	@Test
	public void job10_callEventsShowWaitingTimeServiceStateAndQueuePosition() throws Exception {
		storeUser(SUBSCRIBED, "Nuage88", "100318", "0698765432");
		HomeActivity home = home();
		// A waiting time of 150 s, that is 2.5 minutes, is shown as under 3 minutes; the
		// closed-service status shows the opening hours. Both toasts come from threads, so they
		// are polled for and those threads are ended before the next step.
		home.onUniversalAgentRequestEvent(new UniversalAgentRequestEvent(new AgentRequest(AgentRequest.Status.WAITING_TIME, 150)));
		home.onUniversalAgentRequestEvent(new UniversalAgentRequestEvent(new AgentRequest(AgentRequest.Status.SERVICE_CLOSED, 0)));
		awaitToast("Le temps d’attente pour obtenir l’un de nos conseillers est estimé à moins de 3 minutes");
		awaitToast("Nous vous invitons à renouveler votre demande ultérieurement. Le service de Visio Assistance est ouvert du lundi au samedi de 8h à 20h.");
		endRepeatedToasts(home);

		// Queue position 2 of 5 makes the position line visible with both numbers.
		home.onQueueEvent(new AcdQueueEvent(2, 5));
		host.follow();
		assertEquals(View.VISIBLE, home.findViewById(R.id.tvSightcallQueuePosition).getVisibility());
		assertEquals("Vous êtes en position 2 sur 5 dans la file d'attente.", shown(R.id.tvSightcallQueuePosition));
	}

	@Test
	public void job12_physicalButtonSettingsAreRecordedAndConfirmedNextTime() {
		storeUser(SUBSCRIBED_WITH_BUTTON, "Soleil2024", "100245", "0612345678");
		HomeActivity home = home();
		assertEquals(View.VISIBLE, home.findViewById(R.id.configBtn).getVisibility());
		click(R.id.configBtn);
		assertTrue(host.top() instanceof ConfigButtonActivity);
		((EditText) host.top().findViewById(R.id.ssid)).setText("Box-Durand");
		((EditText) host.top().findViewById(R.id.wifiPassword)).setText("cle-wifi-42");
		((CheckBox) host.top().findViewById(R.id.wep)).setChecked(true);
		click(R.id.button);
		assertTrue(host.top() instanceof HomeActivity);
		assertEquals("Box-Durand", ConfigBoutonSingleton.getInstance().getSSIDConfig());
		assertTrue(ConfigBoutonSingleton.getInstance().getIsWEP());
		assertTrue(User.getClientButtonAlreadyConfigured(home));

		// A second tap first asks for confirmation; its positive button opens the form prefilled
		// with the saved password.
		click(R.id.configBtn);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(R.string.digital_text5), shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.follow();
		assertEquals("cle-wifi-42", shown(R.id.wifiPassword));

		host.closeAll();
		// With no stored user, the config deep link lands on login and a dialog explains why.
		User.clearCurrentUser(home);
		assertTrue(host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("boutondartydv://config/"))) instanceof ConnexionActivity);
		assertEquals(text(R.string.deeplink_connection_config), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void job13_eachDeepLinkReachesItsScreen() {
		storeUser(SUBSCRIBED, "Nuage88", "100318", "0698765432");
		// Each row maps a deep link to the screen class it must open; closeAll between rows keeps
		// each launch independent of the previous one.
		Object[][] links = {
				{"boutondartydv://config/", ConfigButtonActivity.class},
				{"boutondartydv://bouton/", HomeActivity.class},
				{"boutondartydv://bouton/competences", PrequalificationActivity.class},
				{"boutondartymag://?sightcall=5e2a&pin=1204", HomeActivity.class},
				{"boutondartydv://autre", HomeActivity.class},
		};
		for (Object[] link : links) {
			assertEquals(link[0].toString(), link[1], host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link[0].toString()))).getClass());
			host.closeAll();
		}
		// A known competence in the link opens home with its label in the message, while an
		// unknown one raises the unknown-competence dialog.
		Activity reached = host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("boutondartydv://bouton/appel?competence=BOX_INTERNET")));
		assertTrue(reached instanceof HomeActivity);
		assertTrue(shown(R.id.textMsg).contains("Box internet"));
		host.closeAll();
		host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("boutondartydv://bouton/appel?competence=INCONNUE")));
		assertEquals(text(R.string.deeplink_prequalif_unknown), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void job17_confirmationShowsTheMessageAndGoesHome() {
		storeUser(SUBSCRIBED, "Nuage88", "100318", "0698765432");
		// The confirmation screen shows the message passed in its extra and a back-to-home label,
		// and its button opens home.
		Activity pec = host.launch(new Intent(app(), DemandePECActivity.class).putExtra(DemandePECActivity.cleMsgPrequalif, "Votre demande est prise en charge."));
		assertEquals("Votre demande est prise en charge.", shown(R.id.msgPrequalif));
		assertEquals(text(R.string.retour_accueil), shown(R.id.button));
		click(R.id.button);
		assertTrue(host.top() instanceof HomeActivity);
	}
}
