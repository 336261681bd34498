/*
 * Passes links to DeepLinking.redirectionUri from a bare activity and reads the intent it started.
 * It checks the target screen, the extras, the flags and the application's videoCallFromDeeplink
 * flag.
 */
package com.dalrotix.sav.statiq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.dalrotix.sav.AppTestBase;
import com.dalrotix.sav.R;
import com.dalrotix.sav.activity.HomeActivity;
import com.dalrotix.sav.activity.PrequalificationActivity;
import com.dalrotix.sav.application.DalrotixSavApplication;
import com.dalrotix.sav.host.Host;
import com.sightcall.universal.Universal;

import org.junit.Test;
import org.robolectric.Robolectric;

/** What each link hands to the screen it opens. */
public class DeepLinkingTest extends AppTestBase {

	/**
	 * The host is not used, so the started intent is only recorded, not opened;
	 * getNextStartedActivity hands back the one the link started.
	 */
	private Intent open(String link) {
		DeepLinking.redirectionUri(Robolectric.buildActivity(Activity.class).setup().get(), Uri.parse(link));
		return shadowOf(Host.application()).getNextStartedActivity();
	}

	@Test
	public void buttonLinksCarryTheCompetenceAndTheLoginMessage() {
		// A button call link opens prequalification with the competence from the query and the
		// login message; without a competence the extra is absent.
		Intent appel = open("boutondartydv://bouton/appel?competence=FRIGO");
		assertEquals(PrequalificationActivity.class.getName(), appel.getComponent().getClassName());
		assertEquals("FRIGO", appel.getStringExtra(PrequalificationActivity.COMPETENCE_KEY));
		assertEquals(app().getString(R.string.deeplink_connection_bouton), appel.getStringExtra("ConnectionMsg"));
		assertFalse(open("boutondartydv://bouton/appel").hasExtra(PrequalificationActivity.COMPETENCE_KEY));
		// Another button path falls back to Home, asking to install the video app, and does not
		// mark a video call.
		Intent other = open("boutondartydv://bouton/autre");
		assertEquals(HomeActivity.class.getName(), other.getComponent().getClassName());
		assertTrue(other.getBooleanExtra("installVideoApp", false));
		assertFalse(((DalrotixSavApplication) app()).videoCallFromDeeplink);
	}

	@Test
	public void videoLinkIsConvertedForTheCallAndStartsIt() {
		// A web video link becomes url_video for Home: its path id becomes sightcall and its pin
		// is kept. CLEAR_TOP is set, the call is marked as coming from a deep link, and Universal
		// reports CONNECTING.
		Intent video = open("https://video-link.example/v/9f3e1d?pin=7710");
		assertEquals(HomeActivity.class.getName(), video.getComponent().getClassName());
		assertEquals("boutondartypv://?sightcall=9f3e1d&pin=7710", video.getStringExtra("url_video"));
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, video.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
		assertTrue(((DalrotixSavApplication) app()).videoCallFromDeeplink);
		assertTrue(Universal.is(Universal.Status.CONNECTING));
		// A boutondartymag link is passed on unchanged as url_video.
		assertEquals("boutondartymag://?sightcall=5e2a&pin=1204", open("boutondartymag://?sightcall=5e2a&pin=1204").getStringExtra("url_video"));
	}
}
