/*
 * Lists prequalification categories from PrequalifProvider in an expandable list. Choosing one
 * requests a salt, then sends a dring request with the user id, salt and competence. On success it
 * opens HomeActivity with the DringResult and closes; errors open ErreurWebServiceActivity with a
 * network flag. A competence passed in the intent preselects a category once after the list is
 * rebuilt, and checkEligibility chains a salt request and an eligibility request before rebuilding
 * the list.
 */
package com.dalrotix.sav.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import com.dalrotix.sav.R;
import com.dalrotix.sav.adapter.ListAssistanceIntegraleAdapter;
import com.dalrotix.sav.adapter.ListAssistanceIntegraleAdapter.AssistanceIntegraleInterface;
import com.dalrotix.sav.bean.DringResult;
import com.dalrotix.sav.bean.EligibilitePrequalification;
import com.dalrotix.sav.bean.User;
import com.dalrotix.sav.ods.DefaultEligibilityActions;
import com.dalrotix.sav.ods.DefaultSaltActions;
import com.dalrotix.sav.ods.OdsProcessEligibility;
import com.dalrotix.sav.ods.OdsProcessSalt;
import com.dalrotix.sav.ods.OdsService;
import com.dalrotix.sav.provider.PrequalifProvider;
import com.ocito.ods.OdsError;
import com.ocito.ods.OdsErrorType;
import com.ocito.ods.OdsListener;
import com.ocito.ods.OdsResponse;
import com.ocito.utils.FontManager;

import java.util.List;
import java.util.Map;

public class PrequalificationActivity extends ConnectedActivity implements AssistanceIntegraleInterface, OdsListener {

	private ExpandableListView categoryList;
	private ListAssistanceIntegraleAdapter adapter;
	/**
	 * Separate from the inherited overlay field of the same name; noDisplayLoadingLayout and
	 * displayLoadingLayout act on the inherited one.
	 */
	private LinearLayout loadingLayout;
	private String competence = null;
	/**
	 * Response state that is sent to the network error screen.
	 */
	private static final int NO_CONNECTION = 501;
	/**
	 * Set once a call request starts; until the screen resumes, the back button is ignored.
	 */
	private boolean appelLance = false;
	/**
	 * Keeps the provider's list instance, so refreshList can detect by identity when the provider
	 * has replaced it.
	 */
	private List<EligibilitePrequalification> prequalifs = PrequalifProvider.getInstance().getPrequalifList();
	public static final String COMPETENCE_KEY = "CompetenceKey";
	/**
	 * Static, so a deeplink competence survives until checkCompetence uses it or clearCall drops
	 * it.
	 */
	private static String paramCompetence;
	private EligibilitePrequalification preselectedPrequalif = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		if (this.getResources().getBoolean(R.bool.portrait_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		inflate(R.layout.prequalification);
		changeImageView(R.drawable.prequalif_header);
		noDisplayButtonValider();

		loadingLayout = (LinearLayout) findViewById(R.id.loadingLayout);
		loadingLayout.setVisibility(View.GONE);

		categoryList = (ExpandableListView) findViewById(R.id.categoryList);
		adapter = new ListAssistanceIntegraleAdapter(this, this, prequalifs);

		categoryList.setGroupIndicator(null);
		categoryList.setChildIndicator(null);
		categoryList.setAdapter(adapter);

		Intent intent = getIntent();
		// Only stored here; it is used when refreshPrequalifs runs checkCompetence.
		paramCompetence = intent.getStringExtra(PrequalificationActivity.COMPETENCE_KEY);

		View mainView = findViewById(android.R.id.content);
		FontManager.applyCustomFont(mainView, FontManager.TYPEFACE.getTypeface(this.getApplicationContext(), "HELVETICANEUELTSTD-LT.OTF"),
				FontManager.TYPEFACE.getTypeface(this.getApplicationContext(), "HELVETICANEUELTSTD-BD.OTF"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A request still running was cancelled when the screen paused, so back works again.
		appelLance = false;
		// When no eligibility request is needed, the list is rebuilt now, which also applies a
		// pending deeplink competence.
		if (!OdsProcessEligibility.shouldRequestEligibility()) {
			this.refreshPrequalifs();
		}
	}

	@Override
	protected void onPause() {

		// Hides this screen's own loading layout; the running request is cancelled before the base
		// class starts its transition timer.
		if (loadingLayout.getVisibility() == View.VISIBLE) {
			loadingLayout.setVisibility(View.INVISIBLE);
		}

		if(task != null){
			task.cancel(true);
		}

		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// While a call request is being launched, back does nothing.
		if (!appelLance) {
			if (task != null) {
				task.cancel(true);
			}
			noDisplayLoadingLayout();
			super.onBackPressed();
		}
	}

	private void checkCompetence() {
		// Takes the first category with the same competence. An unknown value shows a dialog, a
		// match starts the call as if tapped, and the value is cleared in both cases so it applies
		// only once.
		String competence = paramCompetence;
		if (competence != null) {
			for (EligibilitePrequalification prequalif : prequalifs) {
				if (competence.equals(prequalif.getCompetence())) {
					preselectedPrequalif = prequalif;
					break;
				}
			}
			if (preselectedPrequalif == null) {
				new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string.deeplink_prequalif_unknown).setNeutralButton(R.string.ok, null).show();
			} else {
				onClickAssistance(competence);
			}
			paramCompetence = null;
		}
	}

	@Override
	public void refreshList() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				noDisplayLoadingLayout();
				// A new list instance needs a new adapter, as in refreshPrequalifs.
				if (prequalifs != PrequalifProvider.getInstance().getPrequalifList()) {
					refreshPrequalifs();
				} else {
					adapter.notifyDataSetChanged();
				}

			}
		});
	}

	/**
	 * Also runs checkCompetence, so every rebuild can apply a pending deeplink.
	 */
	private void refreshPrequalifs() {
		prequalifs = PrequalifProvider.getInstance().getPrequalifList();
		adapter = new ListAssistanceIntegraleAdapter(this, this, prequalifs);
		categoryList.setAdapter(adapter);
		this.checkCompetence();
	}

	@Override
	public void onVideoCapableAssistance(final EligibilitePrequalification prequalif) {

		// Video-capable categories open TypeAssistanceActivity with their video address and
		// competence instead of starting a call here.
		Intent intent = new Intent(this, TypeAssistanceActivity.class);
		intent.putExtra("url_video", prequalif.getUrlVideo());
		intent.putExtra("competence", prequalif.getCompetence());
		startActivity(intent);
	}

	@Override
	public void onClickAssistance(final String competence) {
		this.competence = competence;
		// Blocks back until onResume clears the flag.
		appelLance = true;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A null or empty competence goes to the network error screen; a null salt goes to
				// the generic error screen.
				if (competence != null && !competence.isEmpty()) {
					task = new OdsProcessSalt(PrequalificationActivity.this, new DefaultSaltActions(PrequalificationActivity.this) {
						@Override
						public void success(String salt) {
							if (salt != null) {
								createRequestDring(salt);
							} else {
								loadActivityError();
							}
						}
					}).sendRequest();
				} else {
					loadActivityErrorNetwork();
				}
			}
		});
	}

	private void createRequestDring(String salt) {
		displayLoadingLayout();
		// Relies on a saved current user with an id; this screen is its own listener, so results
		// come back to onRequestSuccess and onRequestError.
		task = OdsService.createRequestDring(User.loadCurrentUser(this).getIdSybel(), salt, competence, this, this);
	}

	@Override
	public void onRequestSuccess(OdsResponse response, int action) {
		noDisplayLoadingLayout();
		// Only the dring action is handled: state 501 shows the network error, and a map whose
		// status is not "KO" opens HomeActivity with CLEAR_TOP and closes this screen; every other
		// outcome shows the generic error.
		if (action == OdsService.SERIAL_DRING) {
			if (response != null) {
				if (response.getState() == NO_CONNECTION) {
					loadActivityErrorNetwork();
				} else {
					if (response.getMap() != null && response.getMap() instanceof Map) {
						DringResult dringResult = new DringResult(response.getMap());
						if (!dringResult.getStatus().equals("KO")) {
							Intent intent = new Intent(this, HomeActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.putExtra("dringResult", dringResult);
							startActivity(intent);
							finish();
						} else {
							loadActivityError();
						}
					} else {
						loadActivityError();
					}
				}
			} else {
				loadActivityError();
			}
		}
	}

	@Override
	public void onRequestError(OdsError error, OdsResponse response, int action) {
		// Network and connectivity failures share the network error screen; every other error type
		// shows the generic one.
		if (error.getType() == OdsErrorType.ErrorType_NETWORK || error.getType() == OdsErrorType.ErrorType_CONNECTIVITY) {
			loadActivityErrorNetwork();
		} else {
			loadActivityError();
		}
	}

	private void loadActivityErrorNetwork() {
		Intent intent = new Intent(PrequalificationActivity.this, ErreurWebServiceActivity.class);
		intent.putExtra("erreur_network", true);
		startActivity(intent);
		noDisplayLoadingLayout();
	}

	private void loadActivityError() {
		Intent intent = new Intent(PrequalificationActivity.this, ErreurWebServiceActivity.class);
		intent.putExtra("erreur_network", false);
		startActivity(intent);
		noDisplayLoadingLayout();
	}

	@Override
	public void checkEligibility() {
		// Each step reassigns task, so onPause and back can cancel whichever request is current;
		// on success the overlay is hidden and the list is rebuilt.
		task = new OdsProcessSalt(this, new DefaultSaltActions(this) {
			@Override
			public void success(String salt) {
				task = new OdsProcessEligibility(PrequalificationActivity.this, new DefaultEligibilityActions(PrequalificationActivity.this) {
					@Override
					public void success() {
						noDisplayLoadingLayout();
						refreshPrequalifs();
					}
				}).sendRequest(User.loadCurrentUser(getApplicationContext()).getIdSybel(), salt);
			}
		}).sendRequest();
	}

	/**
	 * Drops a pending deeplink competence so no category is preselected.
	 */
	public static void clearCall() {
		paramCompetence = null;
	}
}
