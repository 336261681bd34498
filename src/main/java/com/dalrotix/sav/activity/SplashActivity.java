/*
 * Shows a splash screen with the app version and the configured mode, starts the init-parameters
 * request, and moves on to HomeActivity once a two-second delay has passed while the screen is in
 * front. When shouldShowLogin returns true, the app goes straight to HomeActivity. Otherwise it
 * fetches a salt, then sends an eligibility request with the current user's id and that salt, and
 * goes to HomeActivity on success or error alike. The init-parameters result is stored in
 * InitParametersProvider: parsed parameters on success, null on error. The inherited task field
 * holds whichever request was started last.
 */
package com.dalrotix.sav.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dalrotix.sav.R;
import com.dalrotix.sav.application.DalrotixSavApplication;
import com.dalrotix.sav.bean.InitParameters;
import com.dalrotix.sav.bean.User;
import com.dalrotix.sav.ods.OdsProcessEligibility;
import com.dalrotix.sav.ods.OdsProcessSalt;
import com.dalrotix.sav.ods.OdsService;
import com.dalrotix.sav.provider.InitParametersProvider;
import com.dalrotix.sav.utils.DalrotixConfig;
import com.dalrotix.sav.utils.DalrotixConfigNotInitialized;
import com.ocito.ods.OdsError;
import com.ocito.ods.OdsListener;
import com.ocito.ods.OdsResponse;
import com.ocito.utils.FontManager;

import java.util.Map;

public class SplashActivity extends MainActivity implements OdsListener{

	private TextView modeAppli ;
	private Handler handler = null;

	private TextView tvAppVersion ;

	/**
	 * Posted in onResume with a 2000 ms delay and removed in onPause. If the screen is left before
	 * two seconds pass, no request starts. Each time the screen comes back, the full delay starts
	 * again.
	 */
	private Runnable goToNextActivity = new Runnable() {
		@Override
		public void run() {
			doRequests();
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		// When another activity already sits below this one in the task, this instance finishes at
		// once and sets no layout. Only a task root runs the splash flow.
		if (!isTaskRoot())
			finish();
		else {
			((DalrotixSavApplication) getApplication()).exitApplication = false;
			
			if (getResources().getBoolean(R.bool.portrait_only)) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			noDisplayButtonValider();
			noDisplayLoadingLayout();
			// The init-params request is started before the layout is set; its result arrives
			// through onRequestSuccess or onRequestError with SERIAL_INIT_PARAMS.
			createRequestInitParams();
			// Must run before the getPropString calls below, which can throw
			// DalrotixConfigNotInitialized; the catch there only prints the trace.
			DalrotixConfig.getInstance().init(this);

			setContentView(R.layout.splash);
			// Bound to the main looper, so goToNextActivity runs on the UI thread, where starting
			// the next activity happens.
			handler = new Handler(getMainLooper());

			/**
			 * Applique la fontCustom
			 */
			FontManager.applyCustomFont(
					findViewById(android.R.id.content),
					FontManager.TYPEFACE.getTypeface(getApplicationContext(), "HELVETICANEUELTSTD-LT.OTF"),
					FontManager.TYPEFACE.getTypeface(getApplicationContext(), "HELVETICANEUELTSTD-BD.OTF"));

			// on recupere le tv version 
			tvAppVersion = (TextView) findViewById(R.id.tvAppVersion);
			try {
				// Flags 0 are enough because only versionName is read. If the lookup fails, the
				// version view keeps whatever text the layout gives it.
				PackageInfo infos = getPackageManager().getPackageInfo(getPackageName(), 0);
				tvAppVersion.setText(infos.versionName);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}


			modeAppli = (TextView)findViewById(R.id.modeAppli);


			if(modeAppli != null){
				Log.d("test", "modeAppl not null");
			}

			try {
				// The same "ocito.mode" property is read twice: once for display and once into the
				// local mode variable.
				modeAppli.setText(DalrotixConfig.getInstance().getPropString("ocito.mode"));

				String mode = DalrotixConfig.getInstance().getPropString("ocito.mode");

				if(mode!=null){
					Log.d("test", "mode not null");
				}

			} catch (DalrotixConfigNotInitialized e) {
				e.printStackTrace();
			}


		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		handler.postDelayed(goToNextActivity, 2000);
	}

	@Override
	protected void onPause() {
		super.onPause();
		handler.removeCallbacks(goToNextActivity);
	}

	/**
	 * Demande les paramètres d'initialisation
	 */
	private void createRequestInitParams(){
		task = OdsService.createRequestInitParams(this, SplashActivity.this);
	}

	/**
	 * Passage à l'activité suivante
	 */
	private void nextActivity(){
		Intent intent = new Intent(this, HomeActivity.class);
		intent.putExtra("installVideoApp", true);
		startActivity(intent);
		finish();
	}

	/**
	 * Runs from goToNextActivity on the main thread. Every branch ends in nextActivity, including
	 * a salt error, so the splash always hands over to HomeActivity.
	 */
	private void doRequests(){
		if (shouldShowLogin()) {
			nextActivity();
		} else {
			// The salt request's handle overwrites task. On success, the salt goes into
			// checkEligibility, which replaces task again with the eligibility request.
			task = new OdsProcessSalt(this, new OdsProcessSalt.SaltActions() {
				public void success(String salt) {
					checkEligibility(salt);
				}

				public void error(OdsProcessSalt.ErrorType errorType) {
					nextActivity();
				}
			}).sendRequest();
		}
	}

	/**
	 * The eligibility outcome does not change the destination: both success and error call
	 * nextActivity. The request needs the current user's id, loaded here, and the salt from the
	 * previous step.
	 */
	public void checkEligibility(String salt) {
		task = new OdsProcessEligibility(this, new OdsProcessEligibility.EligibilityActions() {
			public void success() {
				nextActivity();
			}

			public void error(OdsProcessEligibility.ErrorType errorType) {
				nextActivity();
			}
		}).sendRequest(User.loadCurrentUser(this).getIdSybel(), salt);
	}
	
	@Override
	public void onRequestSuccess(OdsResponse response, int request) {
		// Only a REQUEST_OK response with a map for the init-params request is stored; any other
		// state leaves the saved parameters untouched.
		if (request == OdsService.SERIAL_INIT_PARAMS && response!=null && response.getMap()!=null 
				&& response.getState() == OdsService.REQUEST_OK)
		{
			Map<String, String> map = response.getMap();

			InitParameters params = new InitParameters(map);
			InitParametersProvider.getInstance().saveInitParameters(params);
		}
	}

	@Override
	public void onRequestError(OdsError error, OdsResponse response, int request) {
		// Any init-params error stores null, replacing previously saved parameters. Errors for
		// other request serials are ignored.
		if(request == OdsService.SERIAL_INIT_PARAMS){
			InitParametersProvider.getInstance().saveInitParameters(null);
		}
	}
}
