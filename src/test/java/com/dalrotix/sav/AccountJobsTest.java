/*
 * Drives login, forgotten password, terms acceptance, legal notice, logout, error retry,
 * eligibility refresh and quitting through Host, each test starting from the state AppTestBase
 * resets. The helpers type into the top screen's fields and press its buttons, and click lets the
 * host follow any screens this starts. Assertions then read the top screen, toasts, popups,
 * dialogs and the stored User.
 */
package com.dalrotix.sav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.dalrotix.sav.activity.CGSActivity;
import com.dalrotix.sav.activity.ConnexionActivity;
import com.dalrotix.sav.activity.ErreurAbonnementAssistanceActivity;
import com.dalrotix.sav.activity.ErreurWebServiceActivity;
import com.dalrotix.sav.activity.ForgetPasswordActivity;
import com.dalrotix.sav.activity.HomeActivity;
import com.dalrotix.sav.activity.MentionsLegalesActivity;
import com.dalrotix.sav.bean.EligibilitePrequalification;
import com.dalrotix.sav.bean.User;
import com.dalrotix.sav.host.Host;
import com.dalrotix.sav.ods.OdsProcessEligibility;
import com.dalrotix.sav.provider.PrequalifProvider;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;

/** Jobs 2, 3, 4, 5, 11, 14, 15 and 16 through the web service stand-in. */
public class AccountJobsTest extends AppTestBase {

	/**
	 * Besides setting the text, this focuses the field and tells Robolectric it is the activity's
	 * current focus, so code that reads getCurrentFocus sees this field.
	 */
	private void type(int id, String text) {
		EditText field = (EditText) host.top().findViewById(id);
		field.setText(text);
		field.requestFocus();
		shadowOf(host.top()).setCurrentFocus(field);
	}

	/**
	 * Submits with R.id.button, the same button that with empty fields reports the missing email.
	 */
	private void logIn(String email, String password) {
		type(R.id.login, email);
		type(R.id.password, password);
		click(R.id.button);
	}

	@Test
	public void job2_logInAsksForMissingFieldsThenStoresUserAndOpensCgs() {
		assertTrue(openHome() instanceof ConnexionActivity);
		// With both fields empty, the submit shows the missing-email message on screen and does
		// not start a request.
		click(R.id.button);
		assertNotNull(findText(host.top(), text(R.string.login_no_email)));

		// A subscribed account with a button stores its id, phone and button reference, clears the
		// eligibility flag that AppTestBase sets before each test, and leaves two screens on the
		// host.
		logIn(SUBSCRIBED_WITH_BUTTON, "Soleil2024");
		assertTrue(host.top() instanceof CGSActivity);
		assertEquals("100245", User.loadCurrentUser(app()).getIdSybel());
		assertEquals("0612345678", User.loadCurrentUser(app()).getTelephoneBouton());
		assertEquals("BP-7781", User.loadCurrentUser(app()).getBoutonPhysique());
		assertFalse(OdsProcessEligibility.shouldRequestEligibility());
		assertEquals(2, host.screens().size());
	}

	@Test
	public void job2_unknownEmailAndWrongPasswordAreToldApart() {
		openHome();
		// An unknown email and a wrong password give two different toasts; in both cases the login
		// screen stays on top and no user is stored.
		logIn("personne@example.com", "x");
		assertEquals(text(R.string.no_compte_associe_email_saisir_un_autre), latestToast());
		logIn(SUBSCRIBED, "mauvais");
		assertEquals(text(R.string.email_password_incorrect), latestToast());
		assertTrue(host.top() instanceof ConnexionActivity);
		assertNull(User.loadCurrentUser(app()).getIdSybel());
	}

	@Test
	public void job2_notSubscribedAccountReachesTheSubscriptionScreen() {
		openHome();
		// A non-subscribed account reaches the subscription error screen, and its button leads
		// back to login without storing the user.
		logIn(NOT_SUBSCRIBED, "Pluie33");
		assertTrue(host.top() instanceof ErreurAbonnementAssistanceActivity);
		click(R.id.button);
		assertNull(User.loadCurrentUser(app()).getIdSybel());
		assertTrue(host.top() instanceof ConnexionActivity);
	}

	@Test
	public void job3_forgottenPasswordChecksEmailThenAsksTheServer() {
		openHome();
		click(R.id.btnForget);
		assertTrue(host.top() instanceof ForgetPasswordActivity);
		// Each row pairs an input with the popup text it must raise: empty, badly formed, then
		// unknown email. After Ok, the forgotten-password screen stays on top.
		String[][] cases = {
				{"", text(R.string.no_email)},
				{"pas-un-email", text(R.string.email_invalide)},
				{"inconnu@example.com", text(R.string.no_compte_associe_email)},
		};
		for (String[] c : cases) {
			type(R.id.forgetPassword, c[0]);
			click(R.id.button);
			assertNotNull(c[1], findText(host.top(), c[1]));
			tapPopupButton("Ok");
			assertTrue(host.top() instanceof ForgetPasswordActivity);
		}
		// A known email raises the confirmation popup instead, and its Ok goes back to the login
		// screen.
		type(R.id.forgetPassword, NOT_SUBSCRIBED);
		click(R.id.button);
		assertNotNull(findText(host.top(), text(R.string.msg_popup_forget_password)));
		tapPopupButton("Ok");
		assertTrue(host.top() instanceof ConnexionActivity);
	}

	@Test
	public void job4_generalConditionsMustBeCheckedToBeAccepted() {
		Activity cgs = host.launch(new Intent(app(), CGSActivity.class));
		WebView terms = (WebView) cgs.findViewById(R.id.msgMentionsLegales);
		assertTrue(shadowOf(terms).getLastLoadDataWithBaseURL().data.contains("Conditions générales"));
		// Validating while the box is unchecked only shows a toast and keeps the screen open; once
		// the box is checked, validating finishes it and writes cgs_accepted into the cgs
		// preferences.
		click(R.id.btn_validate_cgs);
		assertTrue(latestToast().startsWith("Vous devez accepter"));
		assertFalse(cgs.isFinishing());
		((CheckBox) cgs.findViewById(R.id.checkbox_validate_cgs)).setChecked(true);
		click(R.id.btn_validate_cgs);
		assertTrue(cgs.isFinishing());
		assertTrue(app().getSharedPreferences("cgs", Context.MODE_PRIVATE).getBoolean("cgs_accepted", false));

		// With acceptance stored, launching the terms screen lands on another screen. After the
		// preferences are cleared, back from a fresh terms screen leads to login.
		assertFalse(host.launch(new Intent(app(), CGSActivity.class)) instanceof CGSActivity);
		app().getSharedPreferences("cgs", Context.MODE_PRIVATE).edit().clear().commit();
		host.launch(new Intent(app(), CGSActivity.class));
		assertTrue(host.back() instanceof ConnexionActivity);
	}

	@Test
	public void job5_legalNoticeShowsTheFetchedInitParameters() {
		host.launch(Host.launcherIntent());
		// Two seconds of host time let the launcher screen move on, as job16 also relies on,
		// before the legal-notice link is tapped.
		host.advance(Duration.ofSeconds(2));
		click(R.id.mentionsLegales);
		assertTrue(host.top() instanceof MentionsLegalesActivity);
		WebView notice = (WebView) host.top().findViewById(R.id.msgMentionsLegales);
		assertTrue(shadowOf(notice).getLastLoadDataWithBaseURL().data.contains("Dalrotix SAS"));
	}

	@Test
	public void job11_logOutFromHomeClearsUserAndAsksToLogIn() {
		// Logging out clears the stored id and password but keeps the email, which the login
		// screen shows prefilled.
		storeUser(SUBSCRIBED, "Nuage88", "100318", "0698765432");
		assertTrue(openHome() instanceof HomeActivity);
		assertEquals(text(R.string.me_deconnecter), ((TextView) host.top().findViewById(R.id.button)).getText().toString());
		click(R.id.button);
		assertNull(User.loadCurrentUser(app()).getIdSybel());
		assertNull(User.loadCurrentUser(app()).getLastPassword());
		assertTrue(host.top() instanceof ConnexionActivity);
		assertEquals(SUBSCRIBED, ((EditText) host.top().findViewById(R.id.login)).getText().toString());
	}

	@Test
	public void job14_errorScreenTellsNetworkFromGenericAndRetriesTheLogin() {
		storeUser(SUBSCRIBED, "Nuage88", "100318", "0698765432");
		// The erreur_network extra alone chooses between the network message and the generic one.
		Activity error = host.launch(new Intent(app(), ErreurWebServiceActivity.class).putExtra("erreur_network", true));
		TextView message = (TextView) error.findViewById(R.id.texteErreur);
		assertEquals(text(R.string.avoir_acces_reseau), message.getText().toString());
		error = host.launch(new Intent(app(), ErreurWebServiceActivity.class).putExtra("erreur_network", false));
		message = (TextView) error.findViewById(R.id.texteErreur);
		assertEquals(text(R.string.erreur_survenue), message.getText().toString());

		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// Without an active network the retry only shows the network message and the screen stays;
		// the saved NetworkInfo is restored afterwards so the second retry can log in again.
		shadowOf(cm).setActiveNetworkInfo(null);
		click(R.id.btnReesayer);
		assertEquals(text(R.string.avoir_acces_reseau), message.getText().toString());
		assertFalse(error.isFinishing());

		shadowOf(cm).setActiveNetworkInfo(network);
		click(R.id.btnReesayer);
		// A successful retry finishes the error screen and clears the eligibility flag, as a
		// normal login does.
		assertTrue(error.isFinishing());
		assertFalse(OdsProcessEligibility.shouldRequestEligibility());
	}

	@Test
	public void job14_retryWithAChangedPasswordShowsTheLoginError() {
		// The stored password ancien does not match the account, so the retry reports the login
		// error. Deconnection then closes the screen and clears the user.
		storeUser(SUBSCRIBED, "ancien", "100318", "0698765432");
		Activity error = host.launch(new Intent(app(), ErreurWebServiceActivity.class).putExtra("erreur_network", false));
		click(R.id.btnReesayer);
		assertEquals(text(R.string.email_password_incorrect), ((TextView) error.findViewById(R.id.texteErreur)).getText().toString());
		assertFalse(error.isFinishing());
		click(R.id.btnDeconnection);
		assertTrue(error.isFinishing());
		assertNull(User.loadCurrentUser(app()).getIdSybel());
	}

	@Test
	public void job15_eligibilityIsAskedAgainAfterMoreThanTwoSecondsAway() throws Exception {
		storeUser(SUBSCRIBED, "Nuage88", "100318", "0698765432");
		openHome();
		// Opening home fetched three questionnaire entries. The list is then emptied by hand, so a
		// refetch shows up as the count going back to three.
		assertEquals(3, PrequalifProvider.getInstance().getPrequalifList().size());

		PrequalifProvider.getInstance().setPrequalifList(new ArrayList<EligibilitePrequalification>());
		// A quick leave and return stays under two seconds, so nothing is fetched and the list
		// stays empty.
		host.leave();
		host.comeBack();
		assertTrue(PrequalifProvider.getInstance().getPrequalifList().isEmpty());

		host.leave();
		// A real 2300 ms sleep is just above the two-second threshold, so the return fetches the
		// three entries again.
		Thread.sleep(2300);
		host.comeBack();
		assertEquals(3, PrequalifProvider.getInstance().getPrequalifList().size());
	}

	@Test
	public void job16_backAsksBeforeLeavingAndOuiClosesTheScreens() {
		// Back on home raises the quit dialog, and its positive button empties the host's screens.
		// The second half repeats this for a logged-in user who reaches home from the launcher
		// after two seconds.
		openHome();
		host.back();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(R.string.quitter_application), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.follow();
		assertTrue(host.screens().isEmpty());

		storeUser(SUBSCRIBED, "Nuage88", "100318", "0698765432");
		host.launch(Host.launcherIntent());
		assertTrue(host.advance(Duration.ofSeconds(2)) instanceof HomeActivity);
		host.back();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.follow();
		assertTrue(host.screens().isEmpty());
	}
}
