/*
 * Entry point for URIs: after creation it passes the intent data to DeepLinking.redirectionUri and
 * then finishes at once, so it never shows a screen of its own.
 */
package com.dalrotix.sav.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.dalrotix.sav.statiq.DeepLinking;

public class SchemeDalrotixActivity extends Activity {

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		Uri uri = getIntent().getData();
		DeepLinking.redirectionUri(this, uri);
		finish();
	}

}
