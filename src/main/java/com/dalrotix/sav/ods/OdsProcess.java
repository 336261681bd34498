/*
 * Base listener for the ODS requests: it holds the context its subclasses share, tests responses
 * for a lost connection, and shows or hides the loading layout when that context is a
 * MainActivity.
 */
package com.dalrotix.sav.ods;

import android.content.Context;

import com.dalrotix.sav.activity.MainActivity;
import com.ocito.ods.OdsListener;
import com.ocito.ods.OdsResponse;

public abstract class OdsProcess implements OdsListener
{
	protected Context    context;

	public OdsProcess(Context context)
	{
		this.context = context;
	}

	/**
	 * A null response counts as no connection, as does state 501 (OdsService.NO_CONNECTION).
	 */
	public boolean noConnection(OdsResponse response) {
		return response == null || response.getState() == OdsService.NO_CONNECTION;
	}

	protected void displayLoading(boolean display) {
		// With any other context type, this method does nothing.
		if(context instanceof MainActivity) {
			MainActivity ma=(MainActivity) context;
			if(display) {
				ma.displayLoadingLayout();
			}
			else{
				ma.noDisplayLoadingLayout();
			}
		}
	}
}
