/*
 * Drives the salt and eligibility request handlers directly with hand-built OdsResponse values and
 * checks which callback each answer reaches. Each handler is built fresh with callbacks that write
 * a short text into outcome, which the test then compares: "salt " plus the salt, "eligible", or
 * the name of the error type. The eligibility cases also check the stored user, the
 * shouldRequestEligibility flag and the questionnaire list held by PrequalifProvider. The last
 * test opens Home through the host to see that the loading overlay is hidden again after an error.
 */
package com.dalrotix.sav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.dalrotix.sav.activity.ErreurAbonnementAssistanceActivity;
import com.dalrotix.sav.activity.HomeActivity;

import com.dalrotix.sav.bean.EligibilitePrequalification;
import com.dalrotix.sav.bean.User;
import com.dalrotix.sav.ods.OdsProcessEligibility;
import com.dalrotix.sav.ods.OdsProcessSalt;
import com.dalrotix.sav.provider.PrequalifProvider;
import com.ocito.ods.OdsError;
import com.ocito.ods.OdsErrorType;
import com.ocito.ods.OdsResponse;

import org.json.JSONArray;
import org.junit.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The branches of the salt and eligibility steps that every connected job rests on. */
public class OdsProcessTest extends AppTestBase {

	/**
	 * Last result written by a callback; it is overwritten, never cleared, so each assertion reads
	 * what the most recent call reported.
	 */
	private String outcome;

	/**
	 * Reads the arguments as key, value pairs: map("status", "OK", "salt", "s") gives {status=OK,
	 * salt=s}. An odd count fails on the missing value, and a repeated key keeps its last value.
	 */
	private static Map<String, String> map(String... keysAndValues) {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	/**
	 * A new handler per case; its callbacks report into outcome, success as "salt " plus the salt
	 * and an error as its type name.
	 */
	private OdsProcessSalt salt() {
		return new OdsProcessSalt(app(), new OdsProcessSalt.SaltActions() {
			public void success(String salt) {
				outcome = "salt " + salt;
			}

			public void error(OdsProcessSalt.ErrorType errorType) {
				outcome = errorType.name();
			}
		});
	}

	private OdsProcessEligibility eligibility() {
		return new OdsProcessEligibility(app(), new OdsProcessEligibility.EligibilityActions() {
			public void success() {
				outcome = "eligible";
			}

			public void error(OdsProcessEligibility.ErrorType errorType) {
				outcome = errorType.name();
			}
		});
	}

	@Test
	public void saltIsGivenOnlyWithStatusOk() {
		// Only a 200 answer with status OK and a salt reaches success. A 501 gives NO_CONNECTION
		// even with a valid body, as does a null answer, while a missing map, a missing salt or
		// status KO give MAP.
		Object[][] cases = {
				{null, "NO_CONNECTION"},
				{new OdsResponse(501, map("status", "OK", "salt", "s"), null), "NO_CONNECTION"},
				{new OdsResponse(200, null, null), "MAP"},
				{new OdsResponse(200, map("status", "OK"), null), "MAP"},
				{new OdsResponse(200, map("status", "KO", "salt", "s"), null), "MAP"},
				{new OdsResponse(200, map("status", "OK", "salt", "s1"), null), "salt s1"},
		};
		for (Object[] c : cases) {
			salt().onRequestSuccess((OdsResponse) c[0], 0);
			assertEquals(c[1], outcome);
		}
		// A failed request, not just a bad answer, also ends in NO_CONNECTION.
		salt().onRequestError(new OdsError(OdsErrorType.ErrorType_NETWORK), null, 0);
		assertEquals("NO_CONNECTION", outcome);
	}

	@Test
	public void eligibilityBranchesAndTheQuestionnaireItStores() throws Exception {
		storeUser(SUBSCRIBED, "Nuage88", "100318", "0698765432");
		// Three entries: a group whose child has an empty urlVideo, a plain string that is not an
		// object, and a leaf with a non-empty urlVideo; the list later holds 2, so the string is
		// skipped.
		JSONArray data = new JSONArray("[{\"categorie\":1,\"label\":\"TV\",\"subcontent\":[{\"competence\":\"C1\",\"label\":\"Image\",\"urlVideo\":\"\"}]},"
				+ "\"not an object\",{\"competence\":\"C2\",\"label\":\"Box\",\"urlVideo\":\"boutondartypv://?sightcall=x\"}]");

		// eligibilite "0" gives ABONNEMENT, leaves eligibility to be asked again and stores an
		// empty, not null, questionnaire even though data was sent.
		eligibility().onRequestSuccess(new OdsResponse(200, map("eligibilite", "0"), data), 0);
		assertEquals("ABONNEMENT", outcome);
		assertTrue(OdsProcessEligibility.shouldRequestEligibility());
		assertTrue(PrequalifProvider.getInstance().getPrequalifList().isEmpty());
		// Without an eligibilite key, a KO status gives MAP_PARAM and a missing map gives MAP; a
		// 501 gives NO_CONNECTION even with a positive answer.
		eligibility().onRequestSuccess(new OdsResponse(200, map("status", "KO"), null), 0);
		assertEquals("MAP_PARAM", outcome);
		eligibility().onRequestSuccess(new OdsResponse(200, null, null), 0);
		assertEquals("MAP", outcome);
		eligibility().onRequestSuccess(new OdsResponse(501, map("eligibilite", "1"), data), 0);
		assertEquals("NO_CONNECTION", outcome);

		// Only this full answer marks eligibility as done, saves the button into the stored user
		// without touching its other fields, and stores the questionnaire; the empty urlVideo is
		// read as null and the other entry's link makes hasVideoPrequalif true.
		eligibility().onRequestSuccess(new OdsResponse(200, map("eligibilite", "1", "bouton_physique", "BP-1"), data), 0);
		assertEquals("eligible", outcome);
		assertFalse(OdsProcessEligibility.shouldRequestEligibility());
		assertEquals("BP-1", User.loadCurrentUser(app()).getBoutonPhysique());
		assertEquals("100318", User.loadCurrentUser(app()).getIdSybel());
		List<EligibilitePrequalification> list = PrequalifProvider.getInstance().getPrequalifList();
		assertEquals(2, list.size());
		assertEquals("C1", list.get(0).getPrequalifsChilds().get(0).getCompetence());
		assertEquals(null, list.get(0).getPrequalifsChilds().get(0).getUrlVideo());
		assertTrue(PrequalifProvider.getInstance().hasVideoPrequalif());

		// The text "null" for the button and a null data array keep the earlier button and the
		// earlier list of 2.
		eligibility().onRequestSuccess(new OdsResponse(200, map("eligibilite", "1", "bouton_physique", "null"), null), 0);
		assertEquals("BP-1", User.loadCurrentUser(app()).getBoutonPhysique());
		assertEquals(2, PrequalifProvider.getInstance().getPrequalifList().size());
	}

	@Test
	public void eligibilityErrorsHideTheLoadingThatTheRequestShowed() {
		// an id the service does not know: its answer has no eligibilite
		storeUser(SUBSCRIBED, "Nuage88", "999999", "0698765432");
		// Home stays on top with no questionnaire stored, not even an empty one, and its loading
		// overlay ends invisible.
		Activity home = openHome();
		assertTrue(home instanceof HomeActivity);
		assertNull(PrequalifProvider.getInstance().getPrequalifList());
		assertEquals(View.INVISIBLE, home.findViewById(R.id.overlayLoading).getVisibility());

		host.closeAll();
		// Marks eligibility to be requested again, so the second opening sends the request for the
		// new user.
		OdsProcessEligibility.setEligibilityDirty();
		storeUser(NOT_SUBSCRIBED, "Pluie33", "100402", "0601020304");
		home = openHome();
		assertTrue(home instanceof ErreurAbonnementAssistanceActivity);
		// The not-subscribed user ends on the subscription error screen, while the first screen of
		// the stack, under it, must have hidden its own overlay.
		assertEquals(View.INVISIBLE, host.screens().get(0).findViewById(R.id.overlayLoading).getVisibility());
	}
}
