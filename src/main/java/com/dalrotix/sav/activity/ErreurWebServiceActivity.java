/*
 * Shows an error screen whose text depends on typeErreur (network access needed, or a generic
 * error) and offers two buttons: retry the login or disconnect. Retry sends the stored email and
 * password through listener, which chains the login, salt and eligibility requests; each step's
 * failure rewrites the message through changeTextError, and a successful eligibility step closes
 * the screen. The inherited task field always holds the latest request, so a back press cancels
 * whichever step is in progress. The disconnect button is shown only when the stored user has a
 * non-empty idSybel.
 */
package com.dalrotix.sav.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrotix.sav.R;
import com.dalrotix.sav.bean.User;
import com.dalrotix.sav.ods.OdsProcessEligibility;
import com.dalrotix.sav.ods.OdsProcessSalt;
import com.dalrotix.sav.ods.OdsService;
import com.ocito.ods.OdsError;
import com.ocito.ods.OdsErrorType;
import com.ocito.ods.OdsListener;
import com.ocito.ods.OdsResponse;
import com.ocito.utils.FontManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ErreurWebServiceActivity extends MainActivity implements View.OnClickListener {
	/**
	 * Intent extra key whose boolean value sets typeErreur when the screen is created: true
	 * selects the network-access message, false the generic error.
	 */
	public static final String ERROR_NETWORK = "erreur_network";
	private Button buttonDeconnection, buttonReessayer;
	private TextView textErreur;
	/**
	 * Read only by changeTextError, so every path sets it first and then calls that method: false
	 * shows erreur_survenue and true shows avoir_acces_reseau.
	 */
	private boolean typeErreur = false;
	
	/**
	 * Passed only to the login request started from onClick; the salt and eligibility steps use
	 * their own callbacks nested inside it.
	 */
	private OdsListener listener = new OdsListener() {
		
		@Override
		public void onRequestSuccess(OdsResponse response, int what) {
			// Only login responses are handled; any other tag is ignored without changing the
			// screen.
			if (what == OdsService.SERIAL_LOGIN) {
				if (response!=null && response.getData()!=null && response.getData() instanceof JSONObject) {
					// NO_CONNECTION is handled as a network problem even though it arrives through
					// the success callback.
					if(response.getState() == OdsService.NO_CONNECTION){
						typeErreur = true;
						changeTextError();
					} else {
						JSONObject jobject = (JSONObject)response.getData();
						int code;
						try {
							// A missing code, or one that is not an Integer (for example the
							// string "200"), becomes -1 and is treated the same as 200.
							if (jobject.has("code") && jobject.get("code") instanceof Integer){
								code = (Integer) jobject.get("code");
							}
							else{
								code = -1;
							}
							if (code == -1 || code == 200) {
								User user = new User(jobject);
								// Only idSybel comes from the response; email, password and both
								// button settings are copied from the stored user. The
								// loadCurrentUser calls are argument expressions, so they all read
								// the old user before saveAsCurrentUser replaces it.
								User.saveAsCurrentUser(ErreurWebServiceActivity.this, User.loadCurrentUser(ErreurWebServiceActivity.this).getLastEmail(), User.loadCurrentUser(ErreurWebServiceActivity.this).getLastPassword(), user.getIdSybel(), User.loadCurrentUser(ErreurWebServiceActivity.this).getTelephoneBouton(), User.loadCurrentUser(ErreurWebServiceActivity.this).getBoutonPhysique());
								
								// On passe au prochain appel
								final String idSybel = user.getIdSybel();
								// With a null or empty idSybel nothing further happens and the
								// message stays as it was.
								if (idSybel != null && !idSybel.isEmpty()) {
									
									// On charge le sel pour l'idSybel qu'on traite
									displayLoadingLayout();
									// Replacing task lets a back press cancel the salt request
									// instead of the finished login.
									task = new OdsProcessSalt(ErreurWebServiceActivity.this, new OdsProcessSalt.SaltActions() {
										@Override
										public void success(String salt) {
										
											// On passe au prochain appel
											final String idSybel = User.loadCurrentUser(ErreurWebServiceActivity.this).getIdSybel();
											if (idSybel != null && salt != null && !idSybel.isEmpty() && !salt.isEmpty()) {
												// On charge la liste des éligibilités pour l'idSybel qu'on traite
												displayLoadingLayout();
												task = new OdsProcessEligibility(ErreurWebServiceActivity.this, new OdsProcessEligibility.EligibilityActions() {
													@Override
													public void success() {
														finish();
													}
													
													@Override
													public void error(OdsProcessEligibility.ErrorType type) {
														// Each known error type either sets the message or
														// leaves for the subscription screen; any other type
														// changes nothing.
														switch (type) {
														case NO_CONNECTION: // On montre un message d'erreur
															typeErreur = true;
															changeTextError();
															break;
														case MAP: // Erreur interne
														case MAP_PARAM:
															typeErreur = false;
															changeTextError();
															break;
														case ABONNEMENT: // Cas spécifique abonnement
															startActivity(new Intent(ErreurWebServiceActivity.this, ErreurAbonnementAssistanceActivity.class));
															finish();
															break;
														default:
															break;
														}
													}
												}).sendRequest(idSybel, salt);
											} else {
												typeErreur = false;
												changeTextError();
											}
										}
										
										@Override
										public void error(OdsProcessSalt.ErrorType type) {
											switch (type) {
											case MAP:
												typeErreur = false;
												changeTextError();
												break;
											case NO_CONNECTION:
												typeErreur = true;
												changeTextError();
												break;
											default:
												break;
											}
										}
									}).sendRequest();
								}
							} else if (code == 400) {
								// Codes 400 and 401 put a specific text on screen and in a toast
								// and do not touch typeErreur.
								textErreur.setText(getResources().getString(R.string.no_compte_associe_email_saisir_un_autre));
								Toast.makeText(ErreurWebServiceActivity.this, getResources().getString(R.string.no_compte_associe_email_saisir_un_autre), Toast.LENGTH_LONG).show();
							} else if (code == 401) {
								textErreur.setText(getResources().getString(R.string.email_password_incorrect));
								Toast.makeText(ErreurWebServiceActivity.this, getResources().getString(R.string.email_password_incorrect), Toast.LENGTH_LONG).show();
							} else{
								textErreur.setText(getResources().getString(R.string.erreur_survenue));
								Toast.makeText(ErreurWebServiceActivity.this, getResources().getString(R.string.erreur_survenue), Toast.LENGTH_LONG).show();
							}
							
						}catch (JSONException e) {
							// A JSON error is only logged; the screen keeps its current message.
							e.printStackTrace();
						}
					}
				} else {
					//failure 
					typeErreur = false;	
					changeTextError();
				}
			} 
		}
		
		@Override
		public void onRequestError(OdsError error, OdsResponse response, int what) {
			// Network and connectivity errors count as lack of access; every other error type
			// shows the generic message.
			if (error.getType()==OdsErrorType.ErrorType_NETWORK || error.getType()==OdsErrorType.ErrorType_CONNECTIVITY) {
				typeErreur = true;	
				changeTextError();
			} else {
				//failure 
				typeErreur = false;	
				changeTextError();
			}
			noDisplayLoadingLayout();
		}

	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before the content view is set, which is why it comes before super.onCreate and
		// inflate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		if (getResources().getBoolean(R.bool.portrait_only)){
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		super.inflate(R.layout.erreur_web_service);
		changeImageView(R.drawable.erreur_header);
		noDisplayButtonValider();
		
		buttonDeconnection = (Button)findViewById(R.id.btnDeconnection);
		buttonReessayer = (Button)findViewById(R.id.btnReesayer);
		textErreur = (TextView)findViewById(R.id.texteErreur);
		
		buttonDeconnection.setOnClickListener(this);
		buttonReessayer.setOnClickListener(this);
		configBtn.setVisibility(View.GONE);
		
		FontManager.applyCustomFont(findViewById(android.R.id.content) , FontManager.TYPEFACE.getTypeface(this, "HELVETICANEUELTSTD-LT.OTF"), FontManager.TYPEFACE.getTypeface(this, "HELVETICANEUELTSTD-BD.OTF"));
		
		noDisplayLoadingLayout();
		
		// Without the extra the text keeps the layout's default and typeErreur stays false.
		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(ErreurWebServiceActivity.ERROR_NETWORK)) {
			typeErreur = getIntent().getExtras().getBoolean(ErreurWebServiceActivity.ERROR_NETWORK);	
			changeTextError();
		}
		
		// Runs once at creation, so the button's visibility reflects the user stored at that
		// moment.
		checkUser();
	}
	
	@Override
	public void onBackPressed() {
		if (task != null) {
			task.cancel(true);
		}
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		// Retry sends the stored user's login again through listener when a connection exists
		// (then salt and eligibility, and the screen closes), and otherwise asks for network access.
		if (v == buttonReessayer){
			if (isOnline(getApplicationContext())) {
				task = OdsService.createRequestLogin(User.loadCurrentUser(this).getLastEmail(), User.loadCurrentUser(this).getLastPassword(), this, listener);
			} else {
				textErreur.setText(getResources().getString(R.string.avoir_acces_reseau));
			}
		}else if (v == buttonDeconnection){
			// The stored user is cleared before the screen closes, so later screens see no
			// logged-in user.
			User.clearCurrentUser(this);
			finish();
		}
	}
	
	public void changeTextError(){
		if(!typeErreur){
			textErreur.setText(getResources().getString(R.string.erreur_survenue));
		} else {
			textErreur.setText(getResources().getString(R.string.avoir_acces_reseau));
		}
	}
	
	/**
	 * Affichage du bouton déconnexion si un utilisateur est connecté ou non.
	 */
	private void checkUser() {
		// loadCurrentUser can return null here; the null check comes first, so the later calls run
		// only on a non-null user.
		if (User.loadCurrentUser(this) != null && User.loadCurrentUser(this).getIdSybel() != null && !User.loadCurrentUser(this).getIdSybel().isEmpty()) {
			if (buttonDeconnection.getVisibility() == View.GONE) {
				buttonDeconnection.setVisibility(View.VISIBLE);
			}
		} else {
			if (buttonDeconnection.getVisibility() == View.VISIBLE) {
				buttonDeconnection.setVisibility(View.GONE);
			}
		}
	}
	
}
