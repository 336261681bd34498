/*
 * Signs the user in by chaining three remote requests. The login request's JSON reply is handled
 * in onRequestSuccess through the OdsListener interface, and a successful login starts a salt
 * request. A successful salt request then starts an eligibility request built from the idSybel of
 * the login and the salt. The task field holds the request started last, so onPause and the back
 * key can cancel whichever step is running. Eligibility success finishes the screen, opening
 * CGSActivity first when the terms flag is unset; failures lead to ErreurWebServiceActivity,
 * ErreurAbonnementAssistanceActivity or an Ok popup.
 */
package com.dalrotix.sav.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.dalrotix.sav.R;
import com.dalrotix.sav.bean.User;
import com.dalrotix.sav.ods.OdsProcessEligibility;
import com.dalrotix.sav.ods.OdsProcessSalt;
import com.dalrotix.sav.ods.OdsService;
import com.dalrotix.sav.popup.PopUp;
import com.ocito.ods.OdsCall;
import com.ocito.ods.OdsError;
import com.ocito.ods.OdsErrorType;
import com.ocito.ods.OdsListener;
import com.ocito.ods.OdsResponse;
import com.ocito.ods.RequestResult;
import com.ocito.utils.FontManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnexionActivity extends MainActivity implements OnClickListener, OdsListener, OnEditorActionListener {

    private EditText editTextLogin;
    private EditText editTextPassword;
    private Button buttonForgetPassword;
    /**
     * Loading overlay
     */
    private RelativeLayout loadingLayout;
    /**
     * Filled from the login reply and read by the salt success callback, which needs it to build
     * the eligibility request; null until a login succeeds.
     */
    private String idSybel = null;
    /**
     * Replaced at each of the three steps, so only the most recent request can be cancelled by
     * onPause or onBackPressed.
     */
    private AsyncTask<OdsCall, Void, ArrayList<RequestResult>> task = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getResources().getBoolean(R.bool.portrait_only)) {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.inflate(R.layout.connexion_client);
        changeImageView(R.drawable.connexion_header);
        changeNameButton(getResources().getString(R.string.valider));
        displayButtonValider();
        editTextLogin = (EditText) findViewById(R.id.login);
        editTextPassword = (EditText) findViewById(R.id.password);
        buttonForgetPassword = (Button) findViewById(R.id.btnForget);
        loadingLayout = (RelativeLayout) findViewById(R.id.overlayLoading);
        editTextPassword.setOnEditorActionListener(this);
        buttonValider.setOnClickListener(this);
        buttonForgetPassword.setOnClickListener(this);
        configBtn.setVisibility(View.GONE);
        FontManager.applyCustomFont(findViewById(android.R.id.content),
                FontManager.TYPEFACE.getTypeface(getApplicationContext(), "HELVETICANEUELTSTD-LT.OTF"),
                FontManager.TYPEFACE.getTypeface(getApplicationContext(), "HELVETICANEUELTSTD-BD.OTF"));

        // Prefills the login field with the last email stored by User.saveAsCurrentUser; an absent
        // user or a null or empty email leaves the field blank.
        if(User.loadCurrentUser(this) != null
            && User.loadCurrentUser(this).getLastEmail() != null
            && !User.loadCurrentUser(this).getLastEmail().isEmpty()) {
           editTextLogin.setText(User.loadCurrentUser(this).getLastEmail());
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // ConnectedActivity forwards its pending message under this key when it redirects a user
        // without an idSybel here; a null extra shows no dialog.
        String popMessage = getIntent().getStringExtra(ConnectedActivity.CONNECTION_MESSAGE_KEY);
        if(popMessage != null) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(popMessage)
                    .setNeutralButton(R.string.ok, null)
                    .show();
        }
    }

    @Override
    protected void onPause() {
        // Leaving the screen hides the overlay and cancels the current request, allowing its
        // thread to be interrupted.
        if (loadingLayout.getVisibility() == View.VISIBLE) {
            loadingLayout.setVisibility(View.INVISIBLE);
        }
        if(task != null) {
            task.cancel(true);
        }
        super.onPause();
    }

	/**
	 * Si une requête est en cours, on l'annule et on cache le loadingLayout. Dans le cas contraire on affiche la popup de sortie.
	 */
    @Override
    public void onBackPressed() {
        // A task counts as running only when it is neither cancelled nor finished. After one back
        // press cancels it, isCancelled is true, so the next back press shows the exit popup.
        if (task != null && !task.isCancelled() && task.getStatus() != AsyncTask.Status.FINISHED) {
            task.cancel(true);
            noDisplayLoadingLayout();
        } else {
            createExitPop().show();
        }
    }

    private void createRequestLogin() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // getCurrentFocus() is null when no view holds focus, and the keyboard is then left as it
        // is.
        if (getCurrentFocus() != null) {
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        displayLoadingLayout();
        task = OdsService.createRequestLogin(editTextLogin.getText().toString(), editTextPassword.getText().toString(), this, this);
        // The typed credentials are stored before any reply, with null idSybel and phone values; a
        // successful login overwrites them with the values from the reply.
        User.saveAsCurrentUser(this, editTextLogin.getText().toString(), editTextPassword.getText().toString(), null, null, null);
    }

    private void createRequestSalt() {
        displayLoadingLayout();
        OdsProcessSalt processSalt = new OdsProcessSalt(this, new OdsProcessSalt.SaltActions() {
            @Override
            public void success(String saltValue) {
                // Eligibility needs both values non-empty; a missing idSybel or salt goes straight
                // to the web service error screen.
                if(idSybel!=null && saltValue != null && !idSybel.isEmpty() && !saltValue.isEmpty()) {
                    createRequestEligibilite(idSybel, saltValue);
                } else {
                    loadActivityError();
                }
            }
            @Override
            public void error(OdsProcessSalt.ErrorType error) {
                // Only MAP and NO_CONNECTION are acted on; other salt error types reach the empty
                // default.
                switch (error) {
                    case MAP : loadActivityError(); break;
                    case NO_CONNECTION : showMessage(getResources().getString(R.string.avoir_acces_reseau)); break;
                    default:
                        break;
                }
            }
        });
        task = processSalt.sendRequest();
    }

    private void createRequestEligibilite(String idSybel, String salt) {
        displayLoadingLayout();
        OdsProcessEligibility processEligibility = new OdsProcessEligibility(this, new OdsProcessEligibility.EligibilityActions() {

            @Override
            public void success() {
                // Reads the flag CGSActivity writes when the user accepts the terms.
                final SharedPreferences cgsPrefs = getSharedPreferences("cgs", Context.MODE_PRIVATE);
                boolean cgsAccepted = cgsPrefs.getBoolean("cgs_accepted", false);

                // Si l'utilisateur n'a pas encore accepté les CGS, on lance l'activité de CGS
                if (!cgsAccepted) {
                    startActivity(new Intent(ConnexionActivity.this, CGSActivity.class));
                }

                // Runs whether or not the terms screen was opened, so the login screen always
                // leaves the back stack after eligibility succeeds.
                finish();
            }

            @Override
            public void error(OdsProcessEligibility.ErrorType error) {
                switch (error) {
                    case ABONNEMENT :
                        startActivity(new Intent(ConnexionActivity.this, ErreurAbonnementAssistanceActivity.class));
                        finish();
                        break;
                    // MAP_PARAM falls through to MAP, so both open the web service error screen.
                    case MAP_PARAM :
                    case MAP : loadActivityError(); break;
                    case NO_CONNECTION : showMessage(getResources().getString(R.string.avoir_acces_reseau)); break;
                    default:
                        break;
                }
            }
        });
        task = processEligibility.sendRequest(idSybel, salt);
    }

    @Override
    public void onClick(View v) {
        if (v == buttonValider) {
            if (editTextLogin.getText().toString().isEmpty()) {
                showMessage(getResources().getString(R.string.login_no_email), "Identifiant");
            } else if (editTextPassword.getText().toString().isEmpty()) {
                showMessage(getResources().getString(R.string.login_no_pwd), "Mot de passe");
            } else {
                createRequestLogin();
            }

        } else if (v == buttonForgetPassword) {
            startActivity(new Intent(this, ForgetPasswordActivity.class));
        }
    }

    @Override
    public void onRequestSuccess(OdsResponse rep, int typeRequest) {
        // The overlay stays up on success because a successful login immediately starts the salt
        // step.
        displayLoadingLayout();
        switch (typeRequest) {
            case OdsService.SERIAL_LOGIN:
                if (rep != null && rep.getData() != null && rep.getData() instanceof JSONObject) {
                    // The NO_CONNECTION state is checked only once the data is a JSONObject; a
                    // missing or non-JSON payload goes to the error screen in the else branch
                    // below.
                    if (rep.getState() == OdsService.NO_CONNECTION) {
                    	showMessage(getResources().getString(R.string.avoir_acces_reseau));
                    }else{
                        JSONObject jobject = (JSONObject) rep.getData();
                        try {
                            int code;
                            // A code that is missing or not an Integer becomes -1 and is handled
                            // like 200. For example, {"code":401} shows the wrong-password toast
                            // and hides the overlay. {"code":"401"} holds a String instead, so it
                            // gives -1 and is parsed as a user.
                            if(jobject.has("code") && (jobject.get("code") instanceof Integer)) {
                                code = (Integer) jobject.get("code");
                            } else {
                                code = -1;
                            }
                            if (code != -1 && code != 200 ) {
                                if (code == 400) {
                                    Toast.makeText(this, getResources().getString(R.string.no_compte_associe_email_saisir_un_autre),
                                            Toast.LENGTH_LONG).show();
                                    noDisplayLoadingLayout();
                                } else if (code == 401) {
                                    Toast.makeText(this, getResources().getString(R.string.email_password_incorrect),
                                            Toast.LENGTH_LONG).show();
                                    noDisplayLoadingLayout();
                                } else {
                                    // Any other code, such as 500, leaves for the error screen.
                                    loadActivityError();
                                }
                            } else {
                                User currentUser = new User(jobject);
                                // The credentials are saved again, this time with the idSybel and
                                // telephoneBouton read from the reply.
                                User.saveAsCurrentUser(this, editTextLogin.getText().toString(), editTextPassword.getText().toString(), currentUser.getIdSybel(), currentUser.getTelephoneBouton(), null);
                                idSybel = currentUser.getIdSybel();
                                // Without an idSybel the salt step cannot run, so the same error
                                // screen as loadActivityError is opened.
                                if(idSybel !=null && !idSybel.isEmpty()) {
                                    createRequestSalt();
                                } else {
                                    Intent i = new Intent(this, ErreurWebServiceActivity.class);
                                    i.putExtra("erreur_network", false);
                                    startActivity(i);
                                    finish();
                                }
                            }
                        } catch (JSONException e) {
                            // A JSONException is only printed; no screen change follows.
                            e.printStackTrace();
                        }
                    }
                } else {
                    loadActivityError();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestError(OdsError error, OdsResponse response, int typeRequest) {
        // Network and connectivity failures give a popup and leave the user on the form; any other
        // error type leaves for the error screen. The overlay is hidden in both cases.
        if(error.getType() == OdsErrorType.ErrorType_NETWORK || error.getType() == OdsErrorType.ErrorType_CONNECTIVITY) {
            showMessage(getResources().getString(R.string.avoir_acces_reseau));
        } else {
            loadActivityError();
        }
        noDisplayLoadingLayout();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // The send action from the password keyboard runs the same empty-field checks as a tap on
        // the validate button.
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            onClick(buttonValider);
            handled = true;
        }
        return handled;
    }

    /**
     * Méthode qui lance l'ErreurWebService et qui termine l'activité actuelle
     */
    private void loadActivityError() {
        Intent i = new Intent(this, ErreurWebServiceActivity.class);
        // erreur_network is passed as false for every error routed through here.
        i.putExtra("erreur_network", false);
        startActivity(i);
        finish(); // we finish the current activity
    }

    public void showMessage (String descr, String title) {
        // The popup is built with a title and cannot be closed with the back key; its single Ok
        // button closes it.
        final PopUp popup = new PopUp(this, (RelativeLayout) findViewById(R.id.globalLayout), descr, title);
        popup.setCloseOnBackClick(false);
        popup.addButton(0.5f, "Ok", new OnClickListener(){
            @Override
            public void onClick (View v) {
                popup.close();
            }
        });
        popup.show();
    }

    public void showMessage (String descr) {
        // Same popup as the two-argument form but without a title; used for the network message.
        final PopUp popup = new PopUp(this, (RelativeLayout) findViewById(R.id.globalLayout), descr);
        popup.setCloseOnBackClick(false);
        popup.addButton(0.5f, "Ok", new OnClickListener(){
            @Override
            public void onClick (View v) {
                popup.close();
            }
        });
        popup.show();
    }
}
