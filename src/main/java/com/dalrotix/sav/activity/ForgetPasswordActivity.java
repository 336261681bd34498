/*
 * Collects an email, checks it locally (not empty, matches the email pattern) and sends a
 * forgotten-password request, with the activity itself acting as the request's listener. Response
 * codes are mapped to popups; a success sets the success flag so that the popup's Ok button also
 * closes the screen. Network failures and unexpected results open ErreurWebServiceActivity with
 * the ERROR_NETWORK extra set to true or false. The loading layout covers the screen while the
 * request runs, and back first cancels it rather than leaving.
 */
package com.dalrotix.sav.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrotix.sav.R;
import com.dalrotix.sav.ods.OdsService;
import com.dalrotix.sav.popup.PopUp;
import com.ocito.ods.OdsError;
import com.ocito.ods.OdsErrorType;
import com.ocito.ods.OdsListener;
import com.ocito.ods.OdsResponse;
import com.ocito.utils.FontManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPasswordActivity extends MainActivity implements View.OnClickListener, OdsListener, TextView.OnEditorActionListener{

	private EditText editTextForgetPassword;
	/**
	 * Set only for code -1 or 200 and never reset; the popup's Ok handler reads it to decide
	 * whether to close the screen.
	 */
	private boolean success = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		if (getResources().getBoolean(R.bool.portrait_only)){
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		inflate(R.layout.forget_password);
		changeImageView(R.drawable.mdp_oublie_header);
		changeNameButton(getResources().getString(R.string.valider));
		displayButtonValider();
		
		editTextForgetPassword = (EditText) findViewById(R.id.forgetPassword);
		buttonValider.setOnClickListener(this);
		configBtn.setVisibility(View.GONE);
		
		editTextForgetPassword.setOnEditorActionListener(this);
		
		FontManager.applyCustomFont(findViewById(android.R.id.content) , FontManager.TYPEFACE.getTypeface(getApplicationContext(), "HELVETICANEUELTSTD-LT.OTF"), FontManager.TYPEFACE.getTypeface(getApplicationContext(), "HELVETICANEUELTSTD-BD.OTF"));
	}
	
	@Override
	public void onBackPressed() {
		// While a request is loading, back hides the overlay and cancels the request but stays on
		// the screen; a second press leaves.
		if (loadingLayout.getVisibility() == View.VISIBLE) {
			loadingLayout.setVisibility(View.INVISIBLE);
			if (task != null) {
				task.cancel(true);
			}
		} else {
			super.onBackPressed();
		}
	}
	
	private void createRequestForgetPassword() {
    	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// getCurrentFocus() is null when no view has focus; then there is no keyboard to hide.
		if (getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
		displayLoadingLayout();
		// Stored in task so that onBackPressed can cancel it.
		task = OdsService.createRequestForgetPassword(editTextForgetPassword.getText().toString(), this, this);
	}
	
	public void showMessage(String str, String title) {
		final PopUp popup = new PopUp(this, (RelativeLayout) findViewById(R.id.globalLayout), str, title);
		// Back cannot dismiss the popup, so after a success the screen is closed only through the
		// Ok button.
		popup.setCloseOnBackClick(false);
		popup.addButton(0.5f, "Ok", new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				popup.close();
				if (success) {
					finish();
				}
			}
		});
		popup.show();
	}
	
	@Override
	public void onClick(View v) {
		if(v == buttonValider) {
			if (editTextForgetPassword.getText().toString().isEmpty()) {
				showMessage(getResources().getString(R.string.no_email), getResources().getString(R.string.title_forget_password));
			} else if (!Patterns.EMAIL_ADDRESS.matcher(editTextForgetPassword.getText().toString()).matches()) {
				showMessage(getResources().getString(R.string.email_invalide), getResources().getString(R.string.title_forget_password));
			} else {
				createRequestForgetPassword();
			}
		}
	}
	
	@Override
	public void onRequestSuccess(OdsResponse response, int requestType) {
		// The loading overlay is hidden before any branch, so every outcome leaves it hidden.
		noDisplayLoadingLayout();
		if(response!=null){
			// NO_CONNECTION is handled as a network problem even inside the success callback.
			if (response.getState() == OdsService.NO_CONNECTION) {
				loadActivityErrorNetwork();
			} else if(response.getData()!=null && response.getData() instanceof JSONObject){
				JSONObject jobject = (JSONObject)response.getData();
				int code;
				try {
					// A missing code or a non-Integer one becomes -1 and counts as success, as 200
					// does.
					if (jobject.has("code") && jobject.get("code") instanceof Integer)
						code = (Integer) jobject.get("code");
					else
						code = -1;
					if (code == -1 || code == 200) {
						success = true;
						showMessage(getResources().getString(R.string.msg_popup_forget_password), getResources().getString(R.string.title_forget_password));
					} else if (code == 400) {
						showMessage(getResources().getString(R.string.email_invalide), getResources().getString(R.string.title_forget_password));
					} else if (code == 401) {
						showMessage(getResources().getString(R.string.no_compte_associe_email), getResources().getString(R.string.title_forget_password));
					} else{
						loadActivityError();
					}
				} catch (JSONException e) {
					// On a JSON error only the overlay is hidden; no popup and no error screen
					// appear.
					e.printStackTrace();
				}
			} else{
				loadActivityError();
			}
		}else{
			loadActivityError();
		}
	}
	
	@Override
	public void onRequestError(OdsError error, OdsResponse response, int requestType) {				
		if (error.getType()==OdsErrorType.ErrorType_NETWORK || error.getType()==OdsErrorType.ErrorType_CONNECTIVITY) {
			loadActivityErrorNetwork();
		} else {
			loadActivityError();
		}
		noDisplayLoadingLayout();
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean res = false;
		
		// The keyboard's Send action does what the Valider button does, checks included.
		if (actionId == EditorInfo.IME_ACTION_SEND){
			onClick(buttonValider);
			// Returning true consumes the Send action; any other action returns false so the
			// default handling still applies.
			res = true;
		}
		
		return res;
	}
	
	private void loadActivityErrorNetwork(){
		Intent intent = new Intent(ForgetPasswordActivity.this, ErreurWebServiceActivity.class);
		intent.putExtra(ErreurWebServiceActivity.ERROR_NETWORK, true);
		// The error screen opens on top of this one without finishing it, so closing the error
		// screen returns here.
		startActivity(intent);
	}
	
	private void loadActivityError(){
		Intent intent = new Intent(ForgetPasswordActivity.this, ErreurWebServiceActivity.class);
		intent.putExtra(ErreurWebServiceActivity.ERROR_NETWORK, false);
		startActivity(intent);
	}

}
