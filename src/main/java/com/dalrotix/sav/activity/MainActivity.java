/*
 * Base screen for the app: it sets the shared layout, the version label and fonts, and wires the
 * legal-notice button, while subclasses inflate their own content into mainLayout and toggle the
 * validate button and the loading overlay. Between onStart and onStop it is registered with
 * Universal, so its @Event methods receive call status, ACD queue and agent-request events. Queue
 * events store index and size and then update the label on the UI thread. Agent-request events
 * build a message toast that showFor repeats on a background thread until its duration runs out or
 * a call becomes ACTIVE.
 */
package com.dalrotix.sav.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrotix.sav.R;
import com.dalrotix.sav.application.DalrotixSavApplication;
import com.dalrotix.sav.bean.User;
import com.dalrotix.sav.ods.OdsProcessEligibility;
import com.dalrotix.sav.ods.OdsService;
import com.dalrotix.sav.provider.InitParametersProvider;
import com.ocito.ods.OdsCall;
import com.ocito.ods.OdsListener;
import com.ocito.ods.RequestResult;
import com.ocito.utils.FontManager;
import com.ocito.utils.Log;
import com.sightcall.universal.Universal;
import com.sightcall.universal.event.UniversalAbortEvent;
import com.sightcall.universal.event.UniversalAgentRequestEvent;
import com.sightcall.universal.event.UniversalStatusEvent;
import com.sightcall.universal.model.AgentRequest;

import java.util.ArrayList;

import net.rtccloud.sdk.Event;
import net.rtccloud.sdk.event.acd.AcdQueueEvent;

public class MainActivity extends Activity {

	protected ViewGroup			mainLayout;
	protected RelativeLayout	loadingLayout;
	protected ImageButton		mentionsLegales, configBtn;
	private ImageView image;
	protected Button buttonValider;
	protected TextView numeroVersion;
	protected TextView tvSightcallQueuePosition;
	/**
	 * Running ODS request set by createRequestDring or by subclasses; onPause and createExitPop
	 * cancel it with interruption when it is not null.
	 */
	protected AsyncTask<OdsCall, Void, ArrayList<RequestResult>> task = null;

	private static final String TAG = MainActivity.class.getSimpleName();

	public static final int HOME = 1;
	public static final int PREQUALIFICATION = 2;
	public static final int CONNECTION = 3;
	public static final int PASSWORD = 4;

	/**
	 * Static reference to the most recently created instance, assigned in onCreate.
	 */
	public static Context me;
	private int sightcallQueueIndex;
	private int sightcallQueueSize;

	/**
	 * Read only when the status turns IDLE: while true, a screen opened for a deeplink video call
	 * is not finished.
	 */
	public static boolean videoTimeout = false;

	/**
	 * Shared between the event handlers and the thread started by showFor, hence volatile; ACTIVE
	 * sets it false, which ends the toast loop, and the thread sets it back to true when it stops.
	 */
	private volatile boolean callNotActive = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this comes before
		// setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		if (this.getResources().getBoolean(R.bool.portrait_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.activity_main);
		me = this;

		image = (ImageView) findViewById(R.id.image);
		mentionsLegales = (ImageButton) findViewById(R.id.mentionsLegales);
		configBtn = (ImageButton) findViewById(R.id.configBtn);
		buttonValider = (Button) findViewById(R.id.button);
		mainLayout = (ViewGroup) findViewById(R.id.mainLayout);
		loadingLayout = (RelativeLayout) findViewById(R.id.overlayLoading);
		this.tvSightcallQueuePosition = (TextView) this.findViewById(R.id.tvSightcallQueuePosition);

		numeroVersion = (TextView) findViewById(R.id.numeroVersion);

		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// The label reads "V" followed by the package versionName; if the lookup throws, the
			// label keeps its layout text.
			numeroVersion.setText("V" + pInfo.versionName);

		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		View mainView = findViewById(android.R.id.content);
		FontManager.applyCustomFont(mainView,
				FontManager.TYPEFACE.getTypeface(this.getApplicationContext(), "HELVETICANEUELTSTD-LT.OTF"),
				FontManager.TYPEFACE.getTypeface(this.getApplicationContext(), "HELVETICANEUELTSTD-BD.OTF"));

		mentionsLegales.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View currentView) {
				startActivity(new Intent(MainActivity.this, MentionsLegalesActivity.class));
			}
		});
	}

	protected void changeImageView(int image) {
		this.image.setImageResource(image);
	}

	protected void changeNameButton(String name) {
		buttonValider.setText(name);
	}

	protected void changeButtonColorWhite() {
		buttonValider.setBackgroundResource(android.R.color.white);
		buttonValider.setTextColor(getResources().getColor(android.R.color.black));
	}

	/**
	 * Copies the button's current text, so call it after changeNameButton; a later setText drops
	 * the underline.
	 */
	protected void underlineTextButton() {
		SpannableString span = new SpannableString(buttonValider.getText().toString());
		span.setSpan(new UnderlineSpan(), 0, span.length(), 0);
		buttonValider.setText(span);
	}

	protected void displayButtonValider() {
		if (buttonValider.getVisibility() != View.VISIBLE) {
			buttonValider.setVisibility(View.VISIBLE);
		}
	}

	protected void noDisplayButtonValider() {
		if (buttonValider.getVisibility() == View.VISIBLE) {
			buttonValider.setVisibility(View.GONE);
		}
	}

	/**
	 * Uses INVISIBLE, the only state displayLoadingLayout restores from; an overlay that is GONE
	 * stays hidden.
	 */
	public void noDisplayLoadingLayout() {
		if (loadingLayout.getVisibility() == View.VISIBLE) {
			loadingLayout.setVisibility(View.INVISIBLE);
		}
	}

	public void displayLoadingLayout() {
		if (loadingLayout.getVisibility() == View.INVISIBLE) {
			loadingLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Fills the string resource with index then size, e.g. index 2 and size 5 give the message
	 * with 2 and 5; it touches views, so it must run on the UI thread.
	 */
	public void displaySightcallQueuePosition() {
		String queueMessage = String.format(getString(R.string.sightcall_queue_message),
				getSightcallQueueIndex(), getSightcallQueueSize());
		this.tvSightcallQueuePosition.setText(queueMessage);
		this.tvSightcallQueuePosition.setVisibility(View.VISIBLE);
	}

	public void noDisplaySightcallQueuePosition() {
		this.tvSightcallQueuePosition.setVisibility(View.GONE);
	}

	protected void inflate(int idLayout) {
		// Passing mainLayout as root attaches the inflated views to it, below the shared header
		// and button.
		LayoutInflater.from(this).inflate(idLayout, mainLayout);
	}

	/**
	 * True when an active network is connected or connecting; no active network gives false.
	 */
	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}

	public void createRequestDring(OdsListener listener, String id, String salt, String competence) {
		task = OdsService.createRequestDring(id, salt, competence, this, listener);
	}

	/**
	 * A missing saved user, or a null or empty id, means the login screen is needed; the user is
	 * loaded again for each check.
	 */
	public boolean shouldShowLogin() {
		if (User.loadCurrentUser(this) == null || User.loadCurrentUser(this).getIdSybel() == null || User.loadCurrentUser(this).getIdSybel().isEmpty()) {
			return true;
		}
		return false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with unregister in onStop, so the @Event methods receive events only while the
		// screen is started.
		Universal.register(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		final DalrotixSavApplication app = (DalrotixSavApplication) getApplication();
		// After a return from the background, eligibility is marked to be fetched again, except
		// when the app was opened for a deeplink video call.
		if (app.wasInBackground) {
			if(!app.videoCallFromDeeplink){
				OdsProcessEligibility.setEligibilityDirty();
			}
		}
		// Stops the timer that onPause starts, so moving between this app's screens does not count
		// as going to the background.
		app.stopActivityTransitionTimer();
	}

	@Override
	protected void onPause() {
		super.onPause();
		((DalrotixSavApplication) this.getApplication()).startActivityTransitionTimer();
		if(task != null){
			// Cancels with interruption so a request does not deliver results to a paused screen.
			task.cancel(true);
		}
	}

	@Override
	protected void onStop() {
		Universal.unregister(this);
		super.onStop();
	}

	@SuppressWarnings("unused")
	@Event
	public void onStatusEvent(UniversalStatusEvent ev) {
		// IDLE finishes a screen opened for a deeplink call unless videoTimeout is set; ACTIVE
		// clears callNotActive so repeating toasts stop once an agent answers.
		switch (ev.status()) {
			case IDLE:
				Log.d("UNIVERSAL STATUS", "IDLE");
				if(((DalrotixSavApplication) getApplication()).videoCallFromDeeplink){
					if (!videoTimeout){
						Log.d("MainActivity", "Finish !");
						finish();
					}
				}
				break;
			case CONNECTING:
				Log.d("UNIVERSAL STATUS", "CONNECTING");
				break;
			case ACTIVE:
				Log.d("UNIVERSAL STATUS", "ACTIVE");
				this.callNotActive = false;
				break;
			default:
				break;
		}
	}

	@SuppressWarnings("unused")
	@Event
	public void onAbortEvent(UniversalAbortEvent ev) {
		Log.d("UNIVERSAL ABORT", "Call terminated !");
	}

	@SuppressWarnings("unused")
	@Event
	public void onQueueEvent(AcdQueueEvent event) {
		// Values are stored first and the label is updated through runOnUiThread, since it changes
		// a view.
		this.setSightcallQueueIndex(event.index());
		this.setSightcallQueueSize(event.length());
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				displaySightcallQueuePosition();
			}
		});
	}

	@SuppressWarnings("unused")
	@Event
	public void onUniversalAgentRequestEvent(UniversalAgentRequestEvent event) {
		AgentRequest request = event.request();

		// ATTENDEE_REQUEST has no break, so it shares the WAITING_TIME message; the closed and
		// unavailable cases show fixed texts for five seconds.
		switch (request.status()) {
			case ATTENDEE_REQUEST:
				Log.i("onUniversalAgentRequestEvent", "ATTENDEE_REQUEST");

			case WAITING_TIME:
				Log.i("onUniversalAgentRequestEvent", "WAITING_TIME (time=" + request.estimatedTime() + "s)");
				int time = request.estimatedTime();
				String end = "";
				// Rounds the estimate in seconds up to whole minutes up to five, e.g. 150 s fails
				// the 120 s test and passes the 180 s one, giving "less than 3 minutes"; the last
				// test covers everything above 300 s, so end is always set.
				if (time <= 60) {
					end = "à moins d'une minute";
				} else if (time <= 2*60) {
					end = "à moins de 2 minutes";
				} else if (time <= 3*60) {
					end = "à moins de 3 minutes";
				} else if (time <= 4*60) {
					end = "à moins de 4 minutes";
				} else if (time <= 5*60) {
					end = "à moins de 5 minutes";
				} else if (time > 5*60) {
					end = "à plus de 5 minutes";
				}

				Toast toast = Toast.makeText(MainActivity.this, "Le temps d’attente pour obtenir l’un de nos conseillers est estimé " + end, Toast.LENGTH_SHORT);
				// Repeated for about fifteen seconds, or until the call becomes active.
				showFor(toast, 15000);
				break;
			case SERVICE_CLOSED:
				Log.i("onUniversalAgentRequestEvent", "SERVICE_CLOSED");

				toast = Toast.makeText(MainActivity.this, "Nous vous invitons à renouveler votre demande ultérieurement. Le service de Visio Assistance est ouvert du lundi au samedi de 8h à 20h.", Toast.LENGTH_SHORT);
				showFor(toast, 5000);
				break;

			case SERVICE_UNAVAILABLE:
				Log.i("onUniversalAgentRequestEvent", "SERVICE_UNAVAILABLE");

				toast = Toast.makeText(MainActivity.this, "En raison d’un incident technique, votre demande ne pourra aboutir. Nous vous invitons à nous recontacter ultérieurement.", Toast.LENGTH_SHORT);
				showFor(toast, 5000);
				break;

			case AGENT_UNAVAILABLE:
				Log.i("onUniversalAgentRequestEvent", "AGENT_UNAVAILABLE");

				toast = Toast.makeText(MainActivity.this, "En raison d’un incident technique, votre demande ne pourra aboutir. Nous vous invitons à nous recontacter ultérieurement.", Toast.LENGTH_SHORT);
				showFor(toast, 5000);

			default:
				Log.i("onUniversalAgentRequestEvent", "default = unsuccessful cases");
				break;
		}
	}

	/**
	 * Hides the overlay and cancels any request before asking; the caller must show the returned
	 * builder. "Annuler" only closes the dialog, while "Oui" asks the application to exit and
	 * finishes this screen.
	 */
	protected AlertDialog.Builder createExitPop() {
		this.noDisplayLoadingLayout();
		if(task != null){
			task.cancel(true);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setTitle(getResources().getString(R.string.dalrotix));
		builder.setMessage(getResources().getString(R.string.quitter_application));
		builder.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder.setPositiveButton("Oui", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				((DalrotixSavApplication) getApplication()).exitApplication();
				MainActivity.this.finish();
			}
		});
		return builder;
	}

	public static boolean isVideoAppInstalled(Context context) {
		// The package name to look for comes from the init parameters.
		return isPackageInstalled(InitParametersProvider.getInstance().getInitParameters().getAppVideoPackageName(), context);
	}

	/**
	 * A lookup that throws NameNotFoundException means not installed; any other outcome counts as
	 * installed.
	 */
	private static boolean isPackageInstalled(String packagename, Context context) {
		boolean found = true;
		PackageManager pm = context.getPackageManager();
		try {
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
		} catch (NameNotFoundException e) {
			found = false;
		}
		return found;
	}

	public int getSightcallQueueIndex() {
		return sightcallQueueIndex;
	}

	public void setSightcallQueueIndex(int sightcallQueueIndex) {
		this.sightcallQueueIndex = sightcallQueueIndex;
	}

	public int getSightcallQueueSize() {
		return sightcallQueueSize;
	}

	public void setSightcallQueueSize(int sightcallQueueSize) {
		this.sightcallQueueSize = sightcallQueueSize;
	}

	/**
	 * A toast only has fixed durations, so a background thread shows it again every 1750 ms, just
	 * under the 2000 ms of a short toast, to keep it on screen for durationInMs.
	 */
	public void showFor(final Toast toast, final long durationInMs) {
		toast.setDuration(Toast.LENGTH_SHORT);

		try {
			Thread t = new Thread() {

				private long timeElapsed = 0;

				public void run() {
					try {
						// The loop condition is checked before each show against the time actually
						// measured, e.g. for 15000 ms it runs nine times (8 × 1750 = 14000 still
						// passes, 9 × 1750 = 15750 does not), and for 5000 ms three times.
						while (timeElapsed <= durationInMs && callNotActive)  {
							long start = System.currentTimeMillis();
							toast.show();
							sleep(1750); // 2000 duration of short toast

							timeElapsed += (System.currentTimeMillis() - start);
						}

					} catch (InterruptedException e) {
						Log.e(TAG, e.toString());
					}

					// Reset so a later showFor can run; if a call became active, this also ends
					// the state that stopped the loop.
					callNotActive = true;

				}

			};
			t.start();

		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}
}
