/*
 * Offers the user two kinds of assistance: a phone call and a video session. Video first makes
 * sure RECORD_AUDIO and CAMERA are granted, requesting the missing ones on API 23 and above. It
 * then opens HomeActivity with the video URL, extended by a URL-encoded displayname made from the
 * user's id and phone. The call path needs a non-empty competence from the intent, fetches a salt,
 * and sends a Dring request. Its response becomes a DringResult passed to HomeActivity, or else
 * leads to ErreurWebServiceActivity. The appelLance flag blocks back navigation once a call is
 * started, and task holds the running request so back can cancel it.
 */
package com.dalrotix.sav.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dalrotix.sav.R;
import com.dalrotix.sav.bean.DringResult;
import com.dalrotix.sav.bean.User;
import com.dalrotix.sav.ods.DefaultEligibilityActions;
import com.dalrotix.sav.ods.DefaultSaltActions;
import com.dalrotix.sav.ods.OdsProcessEligibility;
import com.dalrotix.sav.ods.OdsProcessSalt;
import com.dalrotix.sav.ods.OdsService;
import com.ocito.ods.OdsError;
import com.ocito.ods.OdsErrorType;
import com.ocito.ods.OdsListener;
import com.ocito.ods.OdsResponse;
import com.ocito.utils.FontManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class TypeAssistanceActivity extends ConnectedActivity implements OdsListener {
	

	/**
	 * Key read from the incoming intent's extras and reused as the extra key on the intent sent to
	 * HomeActivity.
	 */
	public static final String URL_VIDEO = "url_video";
	public static final String COMPETENCE = "competence";
	private LinearLayout telLayout;
	private LinearLayout videoLayout ;
	private LinearLayout loadingLayout ;
	private String competence = null ;
	private String urlVideo = null ;
	/**
	 * Compared with the response state in onRequestSuccess; a match sends the user to the network
	 * error screen.
	 */
	private static final int NO_CONNECTION = 501;
	
	/**
	 * These request codes are also the values returned by shouldAskForPermission, which picks the
	 * case in checkForPermissions. NO_ASK_PERMISSION_REQUEST_CODE (-1) means nothing needs asking.
	 */
	public static final int ASK_MULTIPLE_PERMISSION_REQUEST_CODE = 100;
	public static final int ASK_CAMERA_PERMISSION_REQUEST_CODE = 101;
	public static final int ASK_RECORD_AUDIO_PERMISSION_REQUEST_CODE = 102;
	public static final int NO_ASK_PERMISSION_REQUEST_CODE = -1;
	/**
	 * Set true by selectCallAssistance and cleared in onResume. While it is true, onBackPressed
	 * does nothing.
	 */
	private boolean appelLance = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		if (getResources().getBoolean(R.bool.portrait_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		inflate(R.layout.type_assistance);
		changeImageView(R.drawable.prequalif_header);
		noDisplayButtonValider();
		
		loadingLayout = (LinearLayout) findViewById(R.id.loadingLayout);
		loadingLayout.setVisibility(View.GONE);
		
		telLayout = (LinearLayout) findViewById(R.id.tel_layout);
		telLayout.setOnClickListener(new View.OnClickListener () {
			@Override
			public void onClick(View v) {
				selectCallAssistance();
			}
		});

		videoLayout = (LinearLayout) findViewById(R.id.video_layout);
		videoLayout.setOnClickListener(new View.OnClickListener () {
			@Override
			public void onClick(View v) {
				// Runtime permissions exist only from API 23 (M). Below that they are granted at
				// install time, so the video screen opens directly.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					checkForPermissions(shouldAskForPermission(TypeAssistanceActivity.this));
				} else {
					selectVideoAssistance();					
				}
			}
		});
		// Change font
		FontManager.applyCustomFont(findViewById(android.R.id.content),
									FontManager.TYPEFACE.getTypeface(getApplicationContext(), "HELVETICANEUELTSTD-LT.OTF"),
									FontManager.TYPEFACE.getTypeface(getApplicationContext(), "HELVETICANEUELTSTD-BD.OTF"));
		
		// Both extras are optional. Without a non-empty competence, a call tap leads straight to
		// the network error screen.
		if (getIntent().getExtras() != null) {
			if (getIntent().getExtras().containsKey(URL_VIDEO)) 
				urlVideo = getIntent().getExtras().getString(URL_VIDEO);
			if (getIntent().getExtras().containsKey(COMPETENCE)) 
				competence = getIntent().getExtras().getString(COMPETENCE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A request still running was cancelled when the screen paused, so back works again.
		appelLance = false;
	}

	@Override
	public void onBackPressed() {
		// Cancels any running request with interruption allowed and hides the loading view before
		// the normal back handling.
		if (!appelLance) {
			if (task != null) {
				task.cancel(true);
			}
			noDisplayLoadingLayout();
			super.onBackPressed();
		}
	}

	public void selectVideoAssistance( ) {
		Intent intent = new Intent(this, HomeActivity.class) ;
		// With CLEAR_TOP, a HomeActivity already in the stack gets this intent, and the activities
		// above it are cleared.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		try {
			// For id 123 and phone 0600, the appended value is "idClient|123;tel|0600" encoded as
			// "idClient%7C123%3Btel%7C0600", giving urlVideo +
			// "&displayname=idClient%7C123%3Btel%7C0600".
			intent.putExtra(URL_VIDEO, urlVideo + "&displayname="
					+ URLEncoder.encode("idClient|" + User.loadCurrentUser(this).getIdSybel() + ";tel|" + User.loadCurrentUser(this).getTelephoneBouton(),"UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// UTF-8 is a standard charset on every Java platform, so this branch is not reached in
			// practice.
			throw new IllegalStateException("ASSISTANCE CLICK SUR UN CHOIX = CRASH");
		}
		startActivity(intent) ;
		finish();
	}

	protected void checkForPermissions(int typeInt) {
		// The permission cases ask the system, and the answer arrives in
		// onRequestPermissionsResult under the same code. Only NO_ASK opens video directly.
		// Unknown codes do nothing.
		switch (typeInt) {
			case ASK_MULTIPLE_PERMISSION_REQUEST_CODE:
				requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}, ASK_MULTIPLE_PERMISSION_REQUEST_CODE);
				break;
			case ASK_CAMERA_PERMISSION_REQUEST_CODE:
				requestPermissions(new String[]{Manifest.permission.CAMERA}, ASK_CAMERA_PERMISSION_REQUEST_CODE);
				break;
			case ASK_RECORD_AUDIO_PERMISSION_REQUEST_CODE:
				requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, ASK_RECORD_AUDIO_PERMISSION_REQUEST_CODE);
				break;
			case NO_ASK_PERMISSION_REQUEST_CODE:
				selectVideoAssistance();
				break;

			default:
				break;
		}


	}

	/**
	 * Both denied gives MULTIPLE; audio granted with camera denied gives CAMERA; audio denied with
	 * camera granted gives RECORD_AUDIO; both granted keeps -1.
	 */
	protected int shouldAskForPermission(Context context) {
		int res = NO_ASK_PERMISSION_REQUEST_CODE;
		int audioPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO);
		int cameraPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA);
		if (audioPermission == PackageManager.PERMISSION_DENIED && cameraPermission == PackageManager.PERMISSION_DENIED ) {
			res = ASK_MULTIPLE_PERMISSION_REQUEST_CODE;
		} else {
			if (audioPermission == PackageManager.PERMISSION_GRANTED  && cameraPermission == PackageManager.PERMISSION_DENIED  ) {
				res = ASK_CAMERA_PERMISSION_REQUEST_CODE; 
			}
			if (audioPermission == PackageManager.PERMISSION_DENIED  && cameraPermission == PackageManager.PERMISSION_GRANTED  ) {
				res = ASK_RECORD_AUDIO_PERMISSION_REQUEST_CODE;
			}
		}
		return res;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case ASK_MULTIPLE_PERMISSION_REQUEST_CODE:
		{
			// An interrupted request can return empty results, hence the length checks. Index 0 is
			// RECORD_AUDIO and index 1 is CAMERA, in the order they were requested. Both must be
			// granted.
			if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED)
			{
				selectVideoAssistance();
			}
			else
			{
				Toast.makeText(this, R.string.permissions_record_audio_camera_required, Toast.LENGTH_SHORT).show();
				noDisplayLoadingLayout();
			}
			return;
		}
		case ASK_CAMERA_PERMISSION_REQUEST_CODE:
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				selectVideoAssistance();
			}
			else
			{
				Toast.makeText(this, R.string.permission_camera_required, Toast.LENGTH_SHORT).show();
				noDisplayLoadingLayout();
			}
			return;
		}
		case ASK_RECORD_AUDIO_PERMISSION_REQUEST_CODE:
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				selectVideoAssistance();
			}
			else
			{
				Toast.makeText(this, R.string.permission_record_audio_required, Toast.LENGTH_SHORT).show();
				noDisplayLoadingLayout();
			}
			return;
		}
		}
	}

	public void selectCallAssistance( ) {
		appelLance=true;
		// Called from a click on the UI thread, so the runnable runs at once.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A null or empty competence goes to the network error screen without sending any
				// request.
				if (competence != null && !competence.isEmpty()) {
					// Only success is overridden here. A null salt goes to the generic error
					// screen; a non-null salt starts the Dring request.
					task = new OdsProcessSalt(TypeAssistanceActivity.this, new DefaultSaltActions(TypeAssistanceActivity.this) {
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
			};
		});
	}

	/**
	 * Demande de Ring
	 */
	private void createRequestDring(String salt){
		// The loading view shown here is hidden again at the start of onRequestSuccess.
		displayLoadingLayout();
		// The response comes back through onRequestSuccess with SERIAL_DRING.
		this.task = OdsService.createRequestDring (User.loadCurrentUser(this).getIdSybel(), salt, this.competence, TypeAssistanceActivity.this,this);
	}

	private void loadActivityError (){
		Intent intent = new Intent(this, ErreurWebServiceActivity.class);
		// false selects the generic error variant on ErreurWebServiceActivity, while
		// loadActivityErrorNetwork passes true.
		intent.putExtra("erreur_network" , false);
		startActivity(intent) ;
		this.noDisplayLoadingLayout();
	}

	private void loadActivityErrorNetwork (){
		Intent intent = new Intent(this, ErreurWebServiceActivity.class);
		intent.putExtra("erreur_network" , true);
		startActivity(intent) ;
		this.noDisplayLoadingLayout();
	}

	/**
	 * Parent hook: fetches a salt, then checks eligibility with the user's id. Success only hides
	 * the loading view; other outcomes are left to the Default action classes.
	 */
	@Override
	public void checkEligibility() {
		task = new OdsProcessSalt(this, new DefaultSaltActions(this) {
			@Override
			public void success(String salt) {
				task = new OdsProcessEligibility(TypeAssistanceActivity.this, new DefaultEligibilityActions(TypeAssistanceActivity.this) {
					public void success() {
						noDisplayLoadingLayout();
					}
				}).sendRequest(User.loadCurrentUser(getApplicationContext()).getIdSybel(), salt);
			}
		}).sendRequest();
	}

	@Override
	public void onRequestSuccess(OdsResponse response, int request) {
		// The loading view is hidden for every response, whatever its serial, before routing.
		this.noDisplayLoadingLayout();
		if(request == OdsService.SERIAL_DRING)
		{
			if(response != null){
				if(response.getState() == NO_CONNECTION){
					this.loadActivityErrorNetwork();
				}else{
					if(response.getMap() != null  && response.getMap() instanceof Map){
						DringResult dringResult = new DringResult(response.getMap());
						if(dringResult != null ){
							// Any status other than "KO" counts as success. The DringResult is
							// handed to HomeActivity and this screen closes.
							if(!dringResult.getStatus().equals("KO")){
								Intent intent = new Intent(this, HomeActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.putExtra("dringResult", dringResult);
								startActivity(intent);
								finish();
							}
							else {
								this.loadActivityError();
							}
						}
					}else{
						this.loadActivityError();
					}
				}
			}else{
				this.loadActivityError();
			}
		}
	}
	@Override
	public void onRequestError(OdsError error, OdsResponse response, int request) {
		// This handler runs for every request, not only Dring. NETWORK and CONNECTIVITY errors
		// show the network screen; all other types show the generic one.
		if(error.getType() == OdsErrorType.ErrorType_NETWORK ||
				error.getType() == OdsErrorType.ErrorType_CONNECTIVITY ){
			this.loadActivityErrorNetwork();
		}else{
			this.loadActivityError();
		}
	}
}
