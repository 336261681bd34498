/*
 * Legal notice screen built on the base layout: it inflates its content, swaps the header image,
 * hides the validate button and its own legal-notice button, and shows the version. It then loads
 * the HTML legal text from the init parameters into a WebView, which stays blank when the
 * parameters or the text are missing.
 */
package com.dalrotix.sav.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import com.dalrotix.sav.R;
import com.dalrotix.sav.provider.InitParametersProvider;
import com.ocito.utils.FontManager;

public class MentionsLegalesActivity extends MainActivity {

	private WebView viewMentionsLegales;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		if (getResources().getBoolean(R.bool.portrait_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		inflate(R.layout.mentions_legales);
		changeImageView(R.drawable.mentions_header);
		noDisplayButtonValider();
		viewMentionsLegales = (WebView) findViewById(R.id.msgMentionsLegales);
		if (numeroVersion != null) {
			numeroVersion.setVisibility(View.VISIBLE);
		}
		// Hidden because this screen is itself the legal notice.
		mentionsLegales.setVisibility(View.INVISIBLE);

		// Set custom font
		FontManager.applyCustomFont(findViewById(android.R.id.content),
				FontManager.TYPEFACE.getTypeface(getApplicationContext(), "HELVETICANEUELTSTD-LT.OTF"),
				FontManager.TYPEFACE.getTypeface(getApplicationContext(), "HELVETICANEUELTSTD-BD.OTF"));

		loadMentionsLegales();
	}

	private void loadMentionsLegales() {
		if (InitParametersProvider.getInstance().getInitParameters() != null && InitParametersProvider.getInstance().getInitParameters().getMentionsLegales() != null) {
			viewMentionsLegales.getSettings().setDefaultTextEncodingName("utf-8");
			// The text is HTML held in memory, so it is loaded as data with a utf-8 encoding and
			// no base address.
			viewMentionsLegales.loadDataWithBaseURL("", InitParametersProvider.getInstance().getInitParameters().getMentionsLegales(), "text/html", "utf-8", "");
		}
	}
}
