package com.dalrotix.sav.activity;

import android.content.Intent;
import android.os.Bundle;

import com.dalrotix.sav.application.DalrotixSavApplication;
import com.dalrotix.sav.bean.User;
import com.dalrotix.sav.ods.OdsProcessEligibility;

/**
 * Base for screens that need a logged-in user. Each subclass decides how to run checkEligibility.
 */
public abstract class ConnectedActivity extends MainActivity {
    protected boolean fromConnexion = false;
    private String connectionPopMessage = null;

    public static final String CONNECTION_MESSAGE_KEY = "ConnectionMsg";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so a pending application exit closes each connected screen as
        // it returns to the front.
        if ( (((DalrotixSavApplication)getApplication()).shouldExitApplication()) ) {
            finish();
        } else {
            //Get the pop message if it is present
            connectionPopMessage = getIntent().getStringExtra(CONNECTION_MESSAGE_KEY);
            // Removing the extra makes the message a one-shot. A later resume reads null.
            getIntent().removeExtra(CONNECTION_MESSAGE_KEY);
            //unless the video call comes from a deeplink, the current user must be logged in
            if (!((DalrotixSavApplication)getApplicationContext()).videoCallFromDeeplink) {
                // A missing user, a null idSybel or an empty idSybel all count as logged out. The
                // message is passed on so ConnexionActivity can show it in its dialog.
                if ((User.loadCurrentUser(this) == null || User.loadCurrentUser(this).getIdSybel() == null) || User.loadCurrentUser(this).getIdSybel().isEmpty()) {
                    Intent i = new Intent(this, ConnexionActivity.class);
                    i.putExtra(CONNECTION_MESSAGE_KEY, connectionPopMessage);
                    startActivity(i);
                    // This screen is not finished here. Subclasses can read this flag instead.
                    fromConnexion = true;


                } else if (OdsProcessEligibility.shouldRequestEligibility()){
                    checkEligibility();

                }
            }
        }
    }

    // Each child of this class has to check the eligibility depending on the interface design
    public abstract void checkEligibility();

}
