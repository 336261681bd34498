/*
 * Shown when the eligibility check reports a subscription problem; its only button logs the user
 * out by clearing the stored current user and closing the screen.
 */
package com.dalrotix.sav.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

import com.dalrotix.sav.R;
import com.dalrotix.sav.bean.User;
import com.ocito.utils.FontManager;

public class ErreurAbonnementAssistanceActivity extends MainActivity implements OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate because window features must be set before the content
        // view exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        if (getResources().getBoolean(R.bool.portrait_only)) {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        inflate(R.layout.erreur_abonnement_assistance);
        changeImageView(R.drawable.erreur_header);
        changeNameButton(getResources().getString(R.string.me_deconnecter));
        displayButtonValider();
        buttonValider.setOnClickListener(this);
        buttonValider.setBackgroundColor(getResources().getColor(R.color.noir_button));

        FontManager.applyCustomFont(findViewById(android.R.id.content),
                FontManager.TYPEFACE.getTypeface(getApplicationContext(), "HELVETICANEUELTSTD-LT.OTF"),
                FontManager.TYPEFACE.getTypeface(getApplicationContext(), "HELVETICANEUELTSTD-BD.OTF"));
    }

    @Override
    public void onClick(View v) {
        if (v == buttonValider) {
            // With the current user cleared, a ConnectedActivity that resumes finds no idSybel and
            // sends the user to ConnexionActivity.
            User.clearCurrentUser(this);
            finish();
        }
    }
}
