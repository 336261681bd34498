/*
 * Shows the general conditions HTML from the init parameters in a WebView and records the user's
 * acceptance. Acceptance is stored as the boolean cgs_accepted in the private preferences file
 * cgs, and is set only when the checkbox is ticked and the button pressed. ConnexionActivity reads
 * the same flag after a successful eligibility check to decide whether to open this screen. When
 * the flag is already set, the screen closes at creation; the back key opens ConnexionActivity
 * instead of the previous screen.
 */
package com.dalrotix.sav.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.dalrotix.sav.R;
import com.dalrotix.sav.provider.InitParametersProvider;
import com.ocito.utils.FontManager;

public class CGSActivity extends Activity implements OnClickListener {

    private WebView viewMentionsLegales;
    private CheckBox cbValidate;
    private Button btnValidate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final SharedPreferences cgsPrefs = getSharedPreferences("cgs", Context.MODE_PRIVATE);
        boolean cgsAccepted = cgsPrefs.getBoolean("cgs_accepted", false);

        // Si l'utilisateur a déjà accepté les CGS, on termine l'activité
        if (cgsAccepted) {
            // finish() only schedules the close, so onCreate still inflates the layout and loads
            // the text before the activity goes away.
            finish();
        }

        setContentView(R.layout.activity_cgs);

        viewMentionsLegales = (WebView) findViewById(R.id.msgMentionsLegales);
        cbValidate = (CheckBox) findViewById(R.id.checkbox_validate_cgs);
        btnValidate = (Button) findViewById(R.id.btn_validate_cgs);
        btnValidate.setOnClickListener(this);

        FontManager.applyCustomFont(
                findViewById(android.R.id.content),
                FontManager.TYPEFACE.getTypeface(getApplicationContext(), "HELVETICANEUELTSTD-LT.OTF"),
                FontManager.TYPEFACE.getTypeface(getApplicationContext(), "HELVETICANEUELTSTD-BD.OTF"));

        setTitle("Conditions générales");

        loadMentionsLegales();
    }

    private void loadMentionsLegales() {
        // Both the init parameters and their mentions text must be non-null; otherwise the WebView
        // stays empty and the user can still accept.
        if(InitParametersProvider.getInstance().getInitParameters()!= null && InitParametersProvider.getInstance().getInitParameters().getMentionsLegales()!=null) {
            viewMentionsLegales.getSettings().setDefaultTextEncodingName("utf-8");
            viewMentionsLegales.loadDataWithBaseURL("", InitParametersProvider.getInstance().getInitParameters().getMentionsLegales(), "text/html", "utf-8","");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_validate_cgs:
                if(cbValidate.isChecked()) {
                    final SharedPreferences cgsPrefs = getSharedPreferences("cgs", Context.MODE_PRIVATE);
                    // apply() writes in the background; once the flag is true, both this onCreate
                    // and ConnexionActivity skip the terms screen on later logins.
                    cgsPrefs.edit().putBoolean("cgs_accepted",true).apply();

                    // On ferme l'activité
                    finish();

                } else {
                    Toast.makeText(this,"Vous devez accepter les conditions générales d'utilisation en cochant la case.",Toast.LENGTH_LONG).show();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // On affiche la connexionActivity
        Intent intent = new Intent (this, ConnexionActivity.class);
        // ConnexionActivity finishes itself after launching this screen, so a new instance is
        // started here to give the back key a login screen to return to.
        startActivity(intent);

        // On finit l'activité
        finish();
    }
}
