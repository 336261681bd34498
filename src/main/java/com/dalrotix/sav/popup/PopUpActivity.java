package com.dalrotix.sav.popup;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * 
 * Cette activite n'a pour but que de montrer une popup
 *
 */
public class PopUpActivity extends Activity
{
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Shows a "view" extra stored as a Serializable as the whole screen. A View cannot travel
        // in an intent, so without one the screen closes at once.
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras == null || !(extras.getSerializable("view") instanceof View)) {
            finish();
            return;
        }
        View viewAAfficher = (View) extras.getSerializable("view");
        setContentView(viewAAfficher);
    }
}
