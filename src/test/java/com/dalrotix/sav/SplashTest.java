/*
 * Starts the app from the manifest's launcher intent and follows it from the splash to Home, then
 * checks that the settings singleton refuses reads until it is initialised. The splash must show
 * the version and mode and store the init parameters. It hands over only after eligibility has
 * been fetched and the three-entry questionnaire stored.
 */
package com.dalrotix.sav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.widget.TextView;

import com.dalrotix.sav.activity.HomeActivity;
import com.dalrotix.sav.activity.SplashActivity;
import com.dalrotix.sav.host.Host;
import com.dalrotix.sav.ods.OdsProcessEligibility;
import com.dalrotix.sav.provider.InitParametersProvider;
import com.dalrotix.sav.provider.PrequalifProvider;
import com.dalrotix.sav.utils.DalrotixConfig;
import com.dalrotix.sav.utils.DalrotixConfigNotInitialized;

import org.junit.Test;

import java.time.Duration;

/** Job 1: start the app. */
public class SplashTest extends AppTestBase {

	@Test
	public void splashShowsVersionAndModeStoresInitParametersThenOpensHomeAfterEligibility() {
		storeUser(SUBSCRIBED, "Nuage88", "100318", "0698765432");
		Activity splash = host.launch(Host.launcherIntent());
		assertTrue(splash instanceof SplashActivity);
		assertEquals("1.0", ((TextView) splash.findViewById(R.id.tvAppVersion)).getText().toString());
		assertEquals("recette", ((TextView) splash.findViewById(R.id.modeAppli)).getText().toString());
		assertTrue(InitParametersProvider.getInstance().getInitParameters().getMentionsLegales().contains("Mentions légales"));

		// At 1900 ms the splash is still on top; 200 ms later, 2100 in all, Home is on top and the
		// splash is finishing, so the switch falls between the two times.
		Activity next = host.advance(Duration.ofMillis(1900));
		assertTrue(next instanceof SplashActivity);
		next = host.advance(Duration.ofMillis(200));
		assertTrue(next instanceof HomeActivity);
		assertTrue(splash.isFinishing());
		assertFalse(OdsProcessEligibility.shouldRequestEligibility());
		assertEquals(3, PrequalifProvider.getInstance().getPrequalifList().size());
	}

	@Test
	public void settingsCannotBeReadBeforeInit() throws Exception {
		// Setting the static field to null, with null as the target since it is static, puts the
		// singleton back in its state before init.
		java.lang.reflect.Field instance = DalrotixConfig.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		try {
			DalrotixConfig.getInstance().getPropString("ocito.mode");
			fail("read before init");
		} catch (DalrotixConfigNotInitialized expected) {
		}
		// Init with the application context is what makes the same read succeed.
		DalrotixConfig.getInstance().init(app());
		assertEquals("recette", DalrotixConfig.getInstance().getPropString("ocito.mode"));
	}
}
