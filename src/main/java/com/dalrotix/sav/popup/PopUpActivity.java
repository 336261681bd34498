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
        // Requires a "view" extra stored as a Serializable, which is cast to a View and used as
        // the whole screen.
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        View viewAAfficher = (View) extras.getSerializable("view");
        setContentView(viewAAfficher);
    }
}
