/*
 * Home screen that turns a tap on the call-me-back button into a server request, plays a blinking
 * colour pulse from the result, and joins a video call when the launching intent carries a video
 * URL. A tap first fetches a salt with OdsProcessSalt. The dring flag then picks either a dring
 * request, whose answer arrives in onRequestSuccess and starts BlinkingAnimation, or an
 * eligibility request. makeCall starts the call through the Universal library, registers an abort
 * receiver and schedules a five-minute timeout. While that call is pending, videoBroadcastReceiver
 * stays non-null, and onResume, onBackPressed, the timeout and onDestroy all test it to decide
 * whether to reset the screen.
 */
package com.dalrotix.sav.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrotix.sav.R;
import com.dalrotix.sav.application.DalrotixSavApplication;
import com.dalrotix.sav.bean.DringResult;
import com.dalrotix.sav.bean.EligibilitePrequalification;
import com.dalrotix.sav.bean.User;
import com.dalrotix.sav.ods.OdsProcessEligibility;
import com.dalrotix.sav.ods.OdsProcessSalt;
import com.dalrotix.sav.ods.OdsService;
import com.dalrotix.sav.popup.PopUp;
import com.dalrotix.sav.provider.PrequalifProvider;
import com.dalrotix.sav.receiver.VideoBroadcastReceiver;
import com.ocito.ods.OdsError;
import com.ocito.ods.OdsErrorType;
import com.ocito.ods.OdsListener;
import com.ocito.ods.OdsResponse;
import com.ocito.utils.FontManager;
import com.ocito.utils.Log;
import com.sightcall.universal.Universal;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * Serves as the click listener for the call-me-back, logout and configuration buttons, and as the
 * OdsListener for the dring request sent by createRequestDring.
 */
public class HomeActivity extends ConnectedActivity implements OnClickListener, OdsListener
{
    /** Clé utilisé par l'intent pour lancer l'installation de l'application
     * pour la visio*/
    public static final String INSTALL_VIDEO_APP = "installVideoApp";

    /** Handler utilisé pour lancer le runnable gérant la fin de l'animation */
    private Handler handler = new Handler();
    
    /** Flag indiquant s'il s'agit d'une demande dring ou de visio */
    private boolean dring = false;

    /** Le RelativeLayout du bouton me rappeler */
    private RelativeLayout layoutMeRappeler;

    /** Le bouton me rappeler */
    private ImageButton meRappelerBtn;
    
    /** L'ImageView utilisé comme background qui va changer de couleurs */
    private ImageView backgroundColor;
    
    /** L'ImageView du bouton me rappeler */
    private ImageView meRapellerBtnBlanc;

    /** TextView indiquant le message */
    private TextView textMsg;
    
    /** TextView indiquant le message bis, sert à havoir plusieurs couleur*/
    private TextView textMsgBis;

    /** Le résultat de la demande dring */
    private DringResult dringResult;

    /** L'url de la visio */
    private String urlVideo;

    /** Indique que l'url de la visio de l'intent a déjà été utilisée */
    private boolean consumedVideo;

    /**
     * Non-null only from makeCall until the call ends, times out, is cancelled with back, or the
     * activity resumes or is destroyed. Other methods test it to mean "a call is pending".
     */
    private VideoBroadcastReceiver videoBroadcastReceiver = null;

    /** Dernière date de verfication de VideoApp */
    private Date lastVideoAppCheck = null;

    /** Indique que notre activité a été lancé par le retour de la demande d'autorisation (micro ou camera)*/
    private boolean fromAuthorization = false;

    /** Le timeout de la connexion Sightcall en attente */
    private Runnable videoTimeoutCheck;

    /** La liste des couleur de l'animation */
    private ArrayList<String> currentAnimationColorList;

    /** L'index de la couleur courente dans la liste*/
    private int currentAnimationColorPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // requestWindowFeature must run before any content view is set, so it comes before
        // super.onCreate and inflate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // The portrait lock is taken from a boolean resource, so each device configuration can
        // choose whether it applies.
        if (getResources().getBoolean(R.bool.portrait_only))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        inflate(R.layout.home);
        changeImageView(R.drawable.home_header);
        changeNameButton(
                getResources().getString(R.string.me_deconnecter));
        displayButtonValider();
        underlineTextButton();
        changeButtonColorWhite();

        layoutMeRappeler = (RelativeLayout) findViewById(R.id.layoutMeRappeler);
        meRappelerBtn = (ImageButton) findViewById(R.id.meRapellerBtn);
        meRapellerBtnBlanc = (ImageView) findViewById(R.id.meRapellerBtnBlanc);
        textMsg = (TextView) findViewById(R.id.textMsg);
        textMsgBis = (TextView) findViewById(R.id.textMsgBis);
        backgroundColor = (ImageView)findViewById(R.id.backgroundColor);
        // All three buttons share this listener; onClick tells them apart by comparing the view
        // reference.
        meRappelerBtn.setOnClickListener(this);
        buttonValider.setOnClickListener(this);
        configBtn.setOnClickListener(this);
        // Applies the light and bold typefaces to the whole content view tree, after every view
        // above has been looked up.
        FontManager.applyCustomFont(findViewById(android.R.id.content), FontManager.TYPEFACE.getTypeface(getApplicationContext(), "HELVETICANEUELTSTD-LT.OTF"),
                FontManager.TYPEFACE.getTypeface(getApplicationContext(), "HELVETICANEUELTSTD-BD.OTF"));

        // Lance l'animation si un résultat dring est transmis par l'intent
        if (getIntent() != null
                && getIntent().getExtras() != null
                && getIntent().getExtras().containsKey("dringResult")
                && getIntent().getExtras().get("dringResult") instanceof DringResult)
        {
            // Passing a DringResult in the intent replays the pulse at once, with no new dring
            // request, using the same steps as onRequestSuccess.
            dringResult = (DringResult) getIntent().getExtras().get(
                    "dringResult");
            currentAnimationColorList = dringResult.getListColor();            
            currentAnimationColorPosition = 0;
            startAnimation();            
            // The duration is taken as seconds. A duration of 10 posts stopAnimation after 10 ×
            // 1000 = 10000 ms.
            handler.postDelayed(stopAnimation, dringResult.getDuration() * 1000);
        }
        // Restoring consumedVideo keeps a recreated activity, for example after a configuration
        // change, from starting the same intent URL a second time.
        if (savedInstanceState != null) {
            consumedVideo = savedInstanceState.getBoolean(SAVED_INSTANCE_STATE_VIDEO_LAUNCH);
        }
    }


    private final String SAVED_INSTANCE_STATE_VIDEO_LAUNCH = "SAVED_INSTANCE_STATE_VIDEO_LAUNCH";
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only consumedVideo is persisted. The pending call, receiver and timeout are not saved
        // across recreation.
        outState.putBoolean(SAVED_INSTANCE_STATE_VIDEO_LAUNCH, consumedVideo);
    }


    /**
     * Shows the configuration button only when the stored current user has a non-null physical
     * button value. It runs on every resume and after eligibility succeeds, so the button follows
     * the latest stored user.
     */
    private void displayConfigButton(){
        String btn_physique = User.loadCurrentUser(this).getBoutonPhysique();
        if (btn_physique!= null){
            configBtn.setVisibility(View.VISIBLE);
        }else{
            configBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Arrête l'animation à la fin de sa durée
     */
    private Runnable stopAnimation = new Runnable()
    {
        @Override
        public void run()
        {
            stopAnimation();
        }
    };

    @Override
    protected void onPause()
    {
        super.onPause();
        // The pending stop is cancelled and the animation stopped at once, so the pulse never
        // survives a pause and never restarts on resume.
        handler.removeCallbacks(stopAnimation);
        stopAnimation();

        // Drops the keep-screen-on flag that makeCall adds while a call is pending.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    @Override
    protected void onDestroy()
    {
        // A call still pending when the screen goes keeps neither its timeout nor its receiver.
        handler.removeCallbacks(videoTimeoutCheck);
        if (videoBroadcastReceiver != null) {
            unregisterReceiver(videoBroadcastReceiver);
            videoBroadcastReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // While the call is still connecting and the library reports no queue size or position
        // (both below 1), back acts as a manual timeout, the same as videoTimeoutCheck. In any
        // other state it asks to quit.
        if (Universal.is(Universal.Status.CONNECTING) && getSightcallQueueSize() < 1 && getSightcallQueueIndex() < 1) {
            // Marks the call as timed out in the static flag that makeCall resets to false.
            MainActivity.videoTimeout = true;
            if (videoBroadcastReceiver != null) {
                Log.d("HomeActivity", "Timeout occured on sightcall connexion... !");
                // unregisterReceiver throws when the receiver is not registered, so a failure here
                // is only logged and the reset goes on.
                try {
                    unregisterReceiver(videoBroadcastReceiver);
                } catch (Exception e) {
                    Log.e("HomeActivity", "Cannot unregister the receiver");
                }
                videoBroadcastReceiver = null;
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                textMsg.setText(getResources().getString(R.string.appuyez_dalrotix_rapelle));
                textMsg.setTypeface(textMsg.getTypeface(), Typeface.ITALIC);
                textMsgBis.setVisibility(View.GONE);
                meRappelerBtn.setClickable(true);
                noDisplayLoadingLayout();
                // "Oui" calls makeCall again with the same urlVideo. "Non" drops the URL and
                // finishes the activity when the call was opened from a deeplink.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);                
                builder.setMessage(R.string.retry_call_message)
                .setCancelable(false)
                .setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {                        
                        makeCall();
                    }
                })
                .setNegativeButton("Non", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        urlVideo = null;
                        if(((DalrotixSavApplication) getApplication()).videoCallFromDeeplink){
                            finish();
                        }
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
            // Stops the connection attempt even if the receiver had already been released.
            Universal.stop();
        } else {
            // Outside a connecting call, back opens the inherited exit dialog. Its positive button
            // cancels the pending stop, resets the button and finishes the activity.
            createExitPop().setPositiveButton("Oui", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Quitte l'activité après qu'il est appuyé sur le
                    // bouton Oui de la PopUp de confirmation
                    handler.removeCallbacks(stopAnimation);
                    stopAnimation();
                    finish();
                }
            }).show();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        displayConfigButton();

        // A receiver that is still registered on resume means the user came back while a call was
        // pending. The call is then treated as over and the screen is reset, unless this resume
        // follows a permission dialog.
        if (videoBroadcastReceiver != null) {
            // fromAuthorization excuses exactly one resume and is cleared here, so a later return
            // resets the screen as usual.
            if(fromAuthorization){
                fromAuthorization = false;
            } else {
                unregisterReceiver(videoBroadcastReceiver);
                videoBroadcastReceiver = null;
                urlVideo = null;
                noDisplayLoadingLayout();
                noDisplaySightcallQueuePosition();
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                textMsg.setText(getResources().getString(R.string.appuyez_dalrotix_rapelle));
                textMsg.setTypeface(textMsg.getTypeface(), Typeface.ITALIC);
                textMsgBis.setVisibility(View.GONE);
                meRappelerBtn.setClickable(true);
                // A call opened from a deeplink has no home screen to return to, so the activity
                // closes once the call is over.
                if (((DalrotixSavApplication) getApplication()).videoCallFromDeeplink) {
                    finish();
                }
            }
        }
        final Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            if (intent.getExtras().containsKey("url_video") && intent.getExtras().get("url_video") instanceof String) {
                // FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY is set when the task is reopened from
                // recents. Without this check, an old intent would start its call again.
                final boolean launchedFromHistory = (intent.getFlags() &
                        Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
                // Each intent URL starts at most one call. consumedVideo is set before the call so
                // that a nested resume does not start it again.
                if (!launchedFromHistory && !consumedVideo) {
                    consumedVideo = true;
                    try {
                        urlVideo = getIntent().getExtras().getString("url_video");
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {                      
                            // Any value other than NO_ASK_PERMISSION_REQUEST_CODE means a camera or
                            // microphone permission is still missing. The permission dialog will
                            // pause and resume this activity, so the next onResume must not treat
                            // the registered receiver as a finished call.
                            if( shouldAskForPermission(this) != TypeAssistanceActivity.NO_ASK_PERMISSION_REQUEST_CODE)
                                fromAuthorization = true; 
                        }                        
                        makeCall();                                                
                    } catch (ActivityNotFoundException e) {
                    }
                } else {
                    // A URL that will not be used is removed, so later resumes skip it.
                    getIntent().removeExtra("url_video");
                }
            }
        }

        if(getIntent()!= null && getIntent().getExtras()!= null && getIntent().getExtras().containsKey("videoAbort")
        && getIntent().getExtras().get("videoAbort") instanceof Boolean){
        	// The abort flag is read and removed at once, so the popup appears only once for a
        	// given intent.
        	boolean videoAbort = getIntent().getExtras().getBoolean("videoAbort");
        	getIntent().removeExtra("videoAbort");
        	if(videoAbort){
        		final PopUp popup = new PopUp(this, (RelativeLayout) this.findViewById(R.id.globalLayout), getResources().getString(R.string.video_abort));
                popup.setCloseOnBackClick(false);
                popup.addButton(0.5f, "Ok",new OnClickListener() {
        			@Override
        			public void onClick(View v) {
        				 popup.close();
        			}
        		});   
                popup.show();
        	}
        }
    }

    /**
     * Expects urlVideo to be set. It switches the screen to the waiting messages, registers the
     * abort receiver, starts the call, locks the button, keeps the screen on and arms the timeout.
     * Callers are onResume for an intent URL and the retry buttons.
     */
    public void makeCall() {
        textMsg.setText(getResources().getString(R.string.video_wait_message));
        textMsg.setTypeface(textMsg.getTypeface(), Typeface.ITALIC);
        textMsgBis.setText(getResources().getString(R.string.video_wait_message_bis));
        textMsgBis.setTypeface(textMsgBis.getTypeface(), Typeface.BOLD_ITALIC);
        textMsgBis.setVisibility(View.VISIBLE);        
        videoBroadcastReceiver = new VideoBroadcastReceiver();
        // The receiver listens for the abort broadcast while the call is pending. It is
        // unregistered when the call ends, times out, the user returns or the screen goes.
        IntentFilter intentFilter = new IntentFilter("com.dalrotix.sav.pvs.ABORT");
        registerReceiver(videoBroadcastReceiver, intentFilter);
        // Removing the extra keeps a later onResume from seeing the URL again, whether this call
        // came from the intent or from a retry.
        getIntent().removeExtra("url_video");
        Universal.start(Uri.parse(urlVideo));
        // The button stays disabled while the call is pending. Every reset path makes it clickable
        // again.
        meRappelerBtn.setClickable(false);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        displayLoadingLayout();

        // Timeout de la connexion Sightcall
        MainActivity.videoTimeout = false;
        // After 5 × 60 × 1000 = 300000 ms, a call that is still connecting with no queue size or
        // position is treated as timed out. The receiver is released, the screen is reset and the
        // user is offered a retry. A new call replaces the timeout of the previous one.
        handler.removeCallbacks(videoTimeoutCheck);
        videoTimeoutCheck = new Runnable() {
            @Override
            public void run() {
                // The same condition as in onBackPressed. Once the call has connected, or the
                // library reports a queue, nothing happens at the deadline.
                if (Universal.is(Universal.Status.CONNECTING) && getSightcallQueueSize() < 1 && getSightcallQueueIndex() < 1) {
                    MainActivity.videoTimeout = true;
                    if (videoBroadcastReceiver != null) {
                        Log.d("HomeActivity", "Timeout occured on sightcall connexion... !");
                        try {
                            unregisterReceiver(videoBroadcastReceiver);
                        } catch (Exception e) {
                            Log.e("HomeActivity", "Cannot unregister the receiver");
                        }
                        videoBroadcastReceiver = null;
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        textMsg.setText(getResources().getString(R.string.appuyez_dalrotix_rapelle));
                        textMsg.setTypeface(textMsg.getTypeface(), Typeface.ITALIC);
                        textMsgBis.setVisibility(View.GONE);
                        meRappelerBtn.setClickable(true);
                        noDisplayLoadingLayout();
                        AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                        builder.setMessage(R.string.retry_call_message)
                                .setCancelable(false)
                                .setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        makeCall();
                                    }
                                })
                                .setNegativeButton("Non", new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        dialog.cancel();
                                        urlVideo = null;
                                        if(((DalrotixSavApplication) getApplication()).videoCallFromDeeplink){
                                            finish();
                                        }
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                    Universal.stop();
                }
            }
        };
        // Arms the timeout at 300000 ms, measured from the start of this attempt.
        handler.postDelayed(videoTimeoutCheck, 5 * 60 * 1000);
    }

	@Override
	public void checkEligibility() {
		// The dring flag is not set on this path, so the salt success callback sends the
		// eligibility request.
		execSaltRequest();
	}
	
	@Override
	public void onClick(View v)
	{
		if(v==meRappelerBtn)
		{
			// When prequalification questions are loaded, the button opens them, and only when
			// online. Otherwise it asks for confirmation and sends a dring request.
			if (PrequalifProvider.getInstance().getPrequalifList() != null && !PrequalifProvider.getInstance().getPrequalifList().isEmpty())
	        {
	            if (MainActivity.isOnline(this)) {
	                startActivity(new Intent(this, PrequalificationActivity.class));
	            } else {
	                Intent intent = new Intent(this, ErreurWebServiceActivity.class);
	                intent.putExtra("erreur_network", true);
	                startActivity(intent);
	            }
	        }
	        else
	        {
	        	final PopUp popup = new PopUp(this, (RelativeLayout) this.findViewById(R.id.globalLayout), "Vous allez être recontacté par nos équipes. Souhaitez-vous lancer l’appel ?", getResources().getString(R.string.dalrotix));
	            popup.setCloseOnBackClick(false);
	            popup.addButton(0.5f, "NON", new OnClickListener()
	            {
	                @Override
	                public void onClick(View v)
	                {
	                    popup.close();
	                }
	            });
	            popup.addButton(0.5f, "OUI", new OnClickListener()
	            {
	                @Override
	                public void onClick(View v)
	                {
	                    // dring is read by the salt success callback, which then sends a dring
	                    // request instead of an eligibility request with this salt.
	                    execSaltRequest();
	                    dring = true;
	                    popup.close();
	                }
	            });
	
	            popup.show();
	        }
		}
		else if(v==buttonValider)
        {
			// Nettoyage de l'utilisateur courant
            User.clearCurrentUser(this);
            // Nettoyage de la liste de préqualifications courante
            PrequalifProvider.getInstance().setPrequalifList(new ArrayList<EligibilitePrequalification>());
            this.onResume();
        }
		else if(v==configBtn)
		{
			// Bouton déjà configuré : demande de confirmation
            if (User.getClientButtonAlreadyConfigured(this))
			{
                AlertDialog.Builder ab = new AlertDialog.Builder(
						this).setTitle("Configuration du bouton physique").setMessage(getResources().getString(R.string.digital_text5));
				ab.setPositiveButton("Configurer",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								startActivity(new Intent(HomeActivity.this,
										ConfigButtonActivity.class));
								dialog.cancel();
							}
						});
				ab.setNegativeButton("Annuler",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {

								dialog.cancel();
							}
						});

				ab.show();
			}
            else
            {         
                startActivity(new Intent(this,
                        ConfigButtonActivity.class));
            }
		}
	}
	
	/**
	 * Execution de la requête Salt
	 */
	private void execSaltRequest()
	{
        // Shows the loading layout, then requests a salt. Success passes it to the dring or
        // eligibility request according to the dring flag, and then resets the flag to false, so
        // the next salt defaults to eligibility.
        displayLoadingLayout();
        task = new OdsProcessSalt(this, new OdsProcessSalt.SaltActions()
        {
            @Override
            public void success(String salt)
            {
                if (dring)
                {
                    createRequestDring(salt);
                }
                else
                {
                    createRequestEligibilite(User.loadCurrentUser(HomeActivity.this).getIdSybel(), salt);
                }
                dring = false;
            }

            @Override
            public void error (OdsProcessSalt.ErrorType errorType) {
                // Only the MAP and NO_CONNECTION error types lead to an error screen here.
                switch (errorType) {
                    case MAP:
                        loadActivityError();
                        break;
                    case NO_CONNECTION:
                        loadActivityErrorNetwork();
                        break;
                }
            }
        }).sendRequest();
	}
	

	/**
	 * Execution de la requête Dring
	 */
	private void createRequestDring(String salt)
	{
		displayLoadingLayout();
		// The current activity is both the context and the listener, so the answer comes back
		// through onRequestSuccess or onRequestError with the flag SERIAL_DRING.
		task = OdsService.createRequestDring(User.loadCurrentUser(this).getIdSybel(), salt, "", this, this);
	}
	
	/**
	 * Exécution de la requête Eligibilité Assistance
	 */
	private void createRequestEligibilite(String id, String salt)
	{
        displayLoadingLayout();

        // MAP_PARAM empties the prequalification provider to null, so the next button tap takes
        // the confirmation-popup path. ABONNEMENT opens the subscription error screen.
        task = new OdsProcessEligibility(this, new OdsProcessEligibility.EligibilityActions() {
			@Override
			public void error(OdsProcessEligibility.ErrorType errorType) {
				switch (errorType)
				{
				case NO_CONNECTION:
					loadActivityErrorNetwork();
					break;
				case MAP:
					loadActivityError();
					break;
				case MAP_PARAM:
					PrequalifProvider.getInstance().setPrequalifList(null);
					break;
				case ABONNEMENT:
					startActivity(new Intent(HomeActivity.this, ErreurAbonnementAssistanceActivity.class));
					break;
				}

			}

			@Override
			public void success() {
				displayConfigButton();
                // A pending call keeps its loading layout. It is hidden only when no receiver is
                // registered.
                if (videoBroadcastReceiver == null)
                {
				    noDisplayLoadingLayout();
                }
            }
        }).sendRequest(id, salt);
	}
	
	@Override
	public void onRequestSuccess(OdsResponse response, int flag)
	{
		// Réponse de la requête Dring
		if (flag == OdsService.SERIAL_DRING)
		{
			if(response != null)
			{
		  		// A NO_CONNECTION state in an otherwise successful response still leads to the
		  		// network error screen.
		  		if (response.getState() == OdsService.NO_CONNECTION)
		  		{
		  			loadActivityErrorNetwork();
		  		}
		  		else
		  		{
		  			noDisplayLoadingLayout();
		  			if(response.getMap() != null  && response.getMap() instanceof Map<?,?>)
			  		{
		  				dringResult = new DringResult(response.getMap());
		  				// Any status other than "KO" starts the pulse with the colour list from
		  				// position 0, and the stop is scheduled after the duration in seconds.
		  				if(!dringResult.getStatus().equals("KO"))
			  			{				
				  			currentAnimationColorList = dringResult.getListColor();
		  		            currentAnimationColorPosition = 0;
				  			startAnimation();
				  			handler.postDelayed(stopAnimation, dringResult.getDuration() * 1000);
			  			}
			  			else
			  			{
			  				loadActivityError();
			  			}
			  		}
		  			else
		  			{
		  				loadActivityError();
		  			}
		  		}			
			}
			else
			{
				loadActivityError();
			}
		}
	}
	
	/**
	 * Lance l'animation et indique une impulsion à son lancement
	 */
	private void startAnimation()
	{
		// The button is disabled and made transparent while the pulse runs, so the coloured
		// background shows through. stopAnimation restores both.
		meRappelerBtn.setEnabled(false);
		meRappelerBtn.setImageResource(R.drawable.btn_digital_transparent);
        textMsg.setText(dringResult.getMessage());
        textMsg.setTypeface(textMsg.getTypeface(), Typeface.ITALIC);
        final int durationOn = dringResult.getDisplayDurationOn();
        final int durationOff = dringResult.getDisplayDurationOff();
        final int duration = dringResult.getDuration();
		runOnUiThread(new Runnable() {				
			@Override
			public void run() {
			    // The third argument is accepted but not stored. The total run time is bounded by
			    // the stopAnimation runnable, not by the animation.
			    BlinkingAnimation animation = new BlinkingAnimation(durationOff, durationOn, duration);
		    	layoutMeRappeler.setAnimation(animation);				
			}
		});
		
	}

	/**
	 * Arrête l'animation avec un rétour à la normale du bouton me rappeler
	 */
    private void stopAnimation()
    {
    	meRappelerBtn.setEnabled(true);
    	meRappelerBtn.setImageResource(R.drawable.btn_sav);
    	// clearAnimation ends the infinitely repeating BlinkingAnimation. The background filter is
    	// then forced back to white, because the last frame may have left a colour.
    	layoutMeRappeler.clearAnimation();
    	meRappelerBtn.setVisibility(View.VISIBLE);    	
    	meRapellerBtnBlanc.setVisibility(View.INVISIBLE);
    	Drawable d = backgroundColor.getDrawable();
    	d.setColorFilter(getColorFilter("#ffffff"));
    	backgroundColor.invalidate();  
    	// A pending call keeps its waiting message. The idle message is restored only when no
    	// video URL is held.
    	if (urlVideo==null)
	    {
    		textMsg.setText(getResources().getString(R.string.appuyez_dalrotix_rapelle));
            textMsg.setTypeface(textMsg.getTypeface(), Typeface.ITALIC);
	    }
    	// Clearing dringResult means a later pulse needs either a new dring answer or a new
    	// intent.
    	dringResult = null;
	}
    
    /**
     * Convertit la couleur hexadécimale en filtre de couleur
     */
    public ColorMatrixColorFilter getColorFilter(String hexaColor) {
        // Color.parseColor throws IllegalArgumentException on an unrecognised string.
        int color = Color.parseColor(hexaColor);  
        // Each output channel is the target component times the source red channel. For a white
        // pixel (red 255), "#ff8000" gives R 255, G 128 and B 0, and alpha becomes the target
        // alpha plus the source alpha, clamped to 255. "#ffffff" leaves white pixels white.
        float[] colorTransform = {
                Color.red(color)*1.0f/255, 0, 0, 0, 0,
                Color.green(color)*1.0f/255, 0, 0, 0, 0, 
                Color.blue(color)*1.0f/255, 0, 0, 0, 0, 
                Color.alpha(color)*1.0f/255, 0, 0, 1, 0};
        ColorMatrix mat = new ColorMatrix(colorTransform);
        return new ColorMatrixColorFilter(mat);
	}
	 
	
	/**
	 * Animation utilise comme impulsion
	 * 
	 */
	public class BlinkingAnimation extends Animation
	{
		int durationOff;
		int durationOn;		
		boolean imageChange = false;

		public BlinkingAnimation(int durationOff, int durationOn, int duration)
		{
			super();
			this.durationOff = durationOff;
			this.durationOn = durationOn;
			setDuration(this.durationOn + this.durationOff);
			// Repeats until stopAnimation calls clearAnimation. RESTART sends interpolatedTime
			// back to 0 at each cycle, which re-enters the white phase.
			setRepeatCount(Animation.INFINITE);
			setRepeatMode(Animation.RESTART);

			// With a linear interpolator, interpolatedTime equals elapsed time over cycle length,
			// so the threshold below is a plain fraction of time.
			setInterpolator(new LinearInterpolator());
		}

		@Override
		public boolean willChangeTransformationMatrix()
		{
			// Only views and the background filter are changed as side effects. No transformation
			// matrix is applied to the layout.
			return false;
		}

		@Override
		protected void applyTransformation(float interpolatedTime,
				Transformation t)
		{

			super.applyTransformation(interpolatedTime, t);
			// Skips the work when both durations are 0, where the threshold division would be 0 by
			// 0.
			if (getDuration() != 0)
			{
				// The threshold is off / (off + on). With off 300 and on 700, the colour phase
				// covers interpolatedTime above 0.3.
				if (interpolatedTime > (float) (durationOff * 1.0 / (durationOff + durationOn)))
				{
					// imageChange allows one colour step per cycle however many frames fall in the
					// colour phase. With three colours, the positions go 0, 1, 2, 0 through the
					// modulo.
					if(imageChange == false)
					{	
						String color = currentAnimationColorList.get(currentAnimationColorPosition);
			            currentAnimationColorPosition = (currentAnimationColorPosition + 1) % currentAnimationColorList.size();
						// For white, the white button image is shown instead of filtering. The
						// background was already reset to white in the off phase.
						if(Color.parseColor(color) == Color.WHITE)
						{
							meRapellerBtnBlanc.setVisibility(View.VISIBLE);
							
						}
						else
						{	
							meRapellerBtnBlanc.setVisibility(View.GONE);
							Drawable d = backgroundColor.getDrawable();
	    					d.setColorFilter(getColorFilter(color));
						}
						imageChange = true;
					}					
				}
				else
				{
		    		// The off phase resets to white and re-arms imageChange, so the next colour
		    		// phase takes a new colour.
		    		meRapellerBtnBlanc.setVisibility(View.GONE);
		    		Drawable d = backgroundColor.getDrawable();
			    	d.setColorFilter(getColorFilter("#ffffff"));
			    	imageChange = false;
				}
				backgroundColor.invalidate();              
        	}
		}
	}

	
	/**
	 * Lancement de l'activité d'erreur réseau
	 */
	private void loadActivityErrorNetwork()
	{
		// erreur_network true selects the network version of the shared error screen.
		// loadActivityError passes false for the technical version.
		Intent intent = new Intent(this, ErreurWebServiceActivity.class);
		intent.putExtra("erreur_network", true);
		startActivity(intent);
		// The loading layout is hidden so that it is gone when the user comes back from the error
		// screen.
		noDisplayLoadingLayout();
	}
	
	/**
	 * Lancement de l'activité d'erreur technique
	 */
	private void loadActivityError()
	{
		Intent intent = new Intent(this, ErreurWebServiceActivity.class);
		intent.putExtra("erreur_network", false);
		startActivity(intent);	
		noDisplayLoadingLayout();
	}
	
	
	@Override
	public void onRequestError(OdsError error, OdsResponse response, int flag)
	{	
		// Network and connectivity errors show the network error screen. Every other error type
		// shows the technical one.
		if (error.getType() == OdsErrorType.ErrorType_NETWORK || error.getType() == OdsErrorType.ErrorType_CONNECTIVITY)
		{
			loadActivityErrorNetwork();
		}
		else
		{
			loadActivityError();
		}
	}

    /**
     * checkSelfPermission returns GRANTED or DENIED, so the four branches cover every case: both
     * denied gives the multiple code, only one denied gives that permission's code, and both
     * granted keeps NO_ASK_PERMISSION_REQUEST_CODE. onResume uses the result only to set
     * fromAuthorization.
     */
    protected int shouldAskForPermission(Context context) {
        int requestCode = TypeAssistanceActivity.NO_ASK_PERMISSION_REQUEST_CODE;
        int recordAudioPermissionCheck = ContextCompat.checkSelfPermission(context,
                android.Manifest.permission.RECORD_AUDIO);
        int cameraPermissionCheck = ContextCompat.checkSelfPermission(context,
                Manifest.permission.CAMERA);

        if ((recordAudioPermissionCheck == PackageManager.PERMISSION_DENIED)
                && cameraPermissionCheck == PackageManager.PERMISSION_DENIED) {
            requestCode = TypeAssistanceActivity.ASK_MULTIPLE_PERMISSION_REQUEST_CODE;
        } else if (recordAudioPermissionCheck == PackageManager.PERMISSION_GRANTED
                && cameraPermissionCheck == PackageManager.PERMISSION_DENIED) {
            requestCode = TypeAssistanceActivity.ASK_CAMERA_PERMISSION_REQUEST_CODE;
        } else if (recordAudioPermissionCheck == PackageManager.PERMISSION_DENIED
                && cameraPermissionCheck == PackageManager.PERMISSION_GRANTED) {
            requestCode = TypeAssistanceActivity.ASK_RECORD_AUDIO_PERMISSION_REQUEST_CODE;
        }
        return requestCode;
    }
}
