/*
 * Checks that DringResult maps each answer key to its field and keeps a default wherever a key is
 * missing or not a number. Also checks that InitParametersProvider reads its defaults from the
 * assets when nothing is saved, keeps saved parameters when its singleton is reset, and falls back
 * to the defaults on empty mentions or a null save.
 */
package com.dalrotix.sav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalrotix.sav.activity.MainActivity;
import com.dalrotix.sav.bean.DringResult;
import com.dalrotix.sav.bean.InitParameters;
import com.dalrotix.sav.provider.InitParametersProvider;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** DringResult's parsing and defaults; InitParametersProvider's store and fall-back. */
public class BeansTest extends AppTestBase {

	@Test
	public void dringResultParsesTheAnswerAndKeepsDefaultsForWhatIsMissingOrWrong() {
		// All six keys are present and well formed, so each getter returns the parsed value; the
		// color string is split on the comma into two entries.
		Map<String, String> answer = new HashMap<String, String>();
		answer.put("status", "OK");
		answer.put("message", "Rappel");
		answer.put("color", "#00ff00,#ffffff");
		answer.put("duration", "12");
		answer.put("display_duration_on", "700");
		answer.put("display_duration_off", "300");
		DringResult full = new DringResult(answer);
		assertEquals("OK", full.getStatus());
		assertEquals("Rappel", full.getMessage());
		assertEquals(Arrays.asList("#00ff00", "#ffffff"), full.getListColor());
		assertEquals(12, full.getDuration());
		assertEquals(700, full.getDisplayDurationOn());
		assertEquals(300, full.getDisplayDurationOff());

		// The string dix and the empty string do not parse, so duration stays 5 and both display
		// durations stay 500. The missing status reads as an empty string and the missing color as
		// the single entry #ff0000.
		Map<String, String> wrong = new HashMap<String, String>();
		wrong.put("duration", "dix");
		wrong.put("display_duration_on", "");
		DringResult defaults = new DringResult(wrong);
		assertEquals("", defaults.getStatus());
		assertEquals(Arrays.asList("#ff0000"), defaults.getListColor());
		assertEquals(5, defaults.getDuration());
		assertEquals(500, defaults.getDisplayDurationOn());
		assertEquals(500, defaults.getDisplayDurationOff());
	}

	@Test
	public void initParametersFallBackToTheAssetsDefaultsAndSurviveTheCache() {
		// Launching any screen sets MainActivity.me before the provider is first read; with
		// nothing saved, the mentions come from the assets defaults and the video package is null.
		host.launch(new android.content.Intent(app(), com.dalrotix.sav.activity.ErreurWebServiceActivity.class));
		assertTrue(MainActivity.me != null);
		InitParameters read = InitParametersProvider.getInstance().getInitParameters();
		assertTrue(read.getMentionsLegales().contains("Conditions générales"));
		assertEquals(null, read.getAppVideoPackageName());

		Map<String, String> map = new HashMap<String, String>();
		map.put("appVideoPackageName", "com.example.video");
		map.put("mentions", "<p>Notice</p>");
		assertTrue(InitParametersProvider.getInstance().saveInitParameters(new InitParameters(map)));
		// Setting me to null forces getInstance to build a new provider, so the values read next
		// must come from what saveInitParameters stored.
		InitParametersProvider.me = null;
		assertEquals("<p>Notice</p>", InitParametersProvider.getInstance().getInitParameters().getMentionsLegales());
		assertEquals("com.example.video", InitParametersProvider.getInstance().getInitParameters().getAppVideoPackageName());

		// Empty mentions fall back to the default text at construction. Saving null and resetting
		// the provider also brings back the default mentions.
		map.put("mentions", "");
		assertTrue(new InitParameters(map).getMentionsLegales().contains("Conditions générales"));
		InitParametersProvider.getInstance().saveInitParameters(null);
		InitParametersProvider.me = null;
		assertTrue(InitParametersProvider.getInstance().getInitParameters().getMentionsLegales().contains("Conditions générales"));
	}
}
