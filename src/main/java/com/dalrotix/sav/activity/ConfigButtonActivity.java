/*
 * Shows a form with a network name, a password and a WEP flag for the physical button, filled from
 * the values ConfigBoutonSingleton held last. Tapping Valider copies the three fields back into
 * that singleton, records on the user that the button is configured and closes the screen.
 * checkEligibility chains two requests: it asks for a salt first, then sends the current user's id
 * with that salt to the eligibility request, and hides the loading layout once that request
 * succeeds.
 */
package com.dalrotix.sav.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;

import com.dalrotix.sav.R;
import com.dalrotix.sav.bean.User;
import com.dalrotix.sav.ods.DefaultEligibilityActions;
import com.dalrotix.sav.ods.DefaultSaltActions;
import com.dalrotix.sav.ods.OdsProcessEligibility;
import com.dalrotix.sav.ods.OdsProcessSalt;
import com.dalrotix.sav.statiq.ConfigBoutonSingleton;
import com.ocito.utils.FontManager;

/**
 * Wi-Fi settings of the physical button: prefilled with the previous ones, recorded on Valider.
 */
public class ConfigButtonActivity extends ConnectedActivity implements OnClickListener {

	private EditText editTextSsid;
	private EditText editTextPassword;
	private CheckBox checkBoxWep;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features can only be requested before content is added, so this call comes ahead
		// of super.onCreate and inflate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		if (getResources().getBoolean(R.bool.portrait_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		inflate(R.layout.config_button);
		changeNameButton(getResources().getString(R.string.valider));
		displayButtonValider();
		configBtn.setVisibility(View.GONE);

		editTextSsid = (EditText) findViewById(R.id.ssid);
		editTextPassword = (EditText) findViewById(R.id.wifiPassword);
		checkBoxWep = (CheckBox) findViewById(R.id.wep);
		ConfigBoutonSingleton previous = ConfigBoutonSingleton.getInstance();
		editTextSsid.setText(previous.getSSIDConfig());
		editTextPassword.setText(previous.getPasswordConfig());
		checkBoxWep.setChecked(previous.getIsWEP());
		// Valider is wired to this activity, and onClick ignores every other view.
		buttonValider.setOnClickListener(this);

		FontManager.applyCustomFont(findViewById(android.R.id.content),
				FontManager.TYPEFACE.getTypeface(getApplicationContext(), "HELVETICANEUELTSTD-LT.OTF"),
				FontManager.TYPEFACE.getTypeface(getApplicationContext(), "HELVETICANEUELTSTD-BD.OTF"));
	}

	@Override
	public void onClick(View v) {
		if (v == buttonValider) {
			// The singleton is updated before the configured flag is set and before finish, so the
			// screen that comes back already reads the new values.
			ConfigBoutonSingleton.getInstance().setPreviousConfig(checkBoxWep.isChecked(),
					editTextSsid.getText().toString(), editTextPassword.getText().toString());
			User.setClientButtonAlreadyConfigured(this, true);
			finish();
		}
	}

	@Override
	public void checkEligibility() {
		task = new OdsProcessSalt(this, new DefaultSaltActions(this) {
			@Override
			public void success(String salt) {
				// The eligibility request can start only inside the salt callback because it needs
				// that salt; failures of either step are left to the DefaultSaltActions and
				// DefaultEligibilityActions handlers.
				task = new OdsProcessEligibility(ConfigButtonActivity.this, new DefaultEligibilityActions(ConfigButtonActivity.this) {
					public void success() {
						noDisplayLoadingLayout();
					}
				}).sendRequest(User.loadCurrentUser(getApplicationContext()).getIdSybel(), salt);
			}
		}).sendRequest();
	}
}
