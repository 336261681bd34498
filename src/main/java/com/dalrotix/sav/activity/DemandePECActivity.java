/*
 * Displays a prequalification message received through the message_prequalif extra, with a single
 * button that returns to HomeActivity. The message is read once in onCreate; when the extra is
 * absent, the text view keeps its layout content.
 */
package com.dalrotix.sav.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.dalrotix.sav.R;
import com.ocito.utils.FontManager;

public class DemandePECActivity extends MainActivity implements OnClickListener {

    private String message = null;
    private TextView textViewMessage;
    /**
     * Callers put the message under this key before starting the screen.
     */
    public static  String cleMsgPrequalif = "message_prequalif";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before any content view is set, which is why this
        // call comes before super.onCreate and inflate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        if (getResources().getBoolean(R.bool.portrait_only)) {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        inflate(R.layout.demande_pec);
        changeImageView(R.drawable.fin_header);
        changeNameButton(getResources().getString(R.string.retour_accueil));
        displayButtonValider();
        textViewMessage = (TextView) findViewById(R.id.msgPrequalif);

        buttonValider.setOnClickListener(this);
        
        FontManager.applyCustomFont(findViewById(android.R.id.content),
                FontManager.TYPEFACE.getTypeface(getApplicationContext(), "HELVETICANEUELTSTD-LT.OTF"),
                FontManager.TYPEFACE.getTypeface(getApplicationContext(), "HELVETICANEUELTSTD-BD.OTF"));

        if(getIntent().getExtras()!=null && getIntent().getExtras().containsKey(cleMsgPrequalif)) {
            message = getIntent().getExtras().getString(cleMsgPrequalif);
            changeMessagePrequalif();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == buttonValider) {
            // FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing HomeActivity in the
            // task, this screen included, instead of stacking a new home on top.
            startActivity(new Intent(this, HomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
    }

    /**
     * Permet de changer les message de préqualification
     */
    private void changeMessagePrequalif() {
        textViewMessage.setText(message);
    }
}
