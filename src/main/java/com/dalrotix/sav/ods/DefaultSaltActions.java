/*
 * Shared error handling for salt requests: subclasses supply success(salt), and error() opens
 * ErreurWebServiceActivity with erreur_network set to true for NO_CONNECTION and false for MAP.
 */
package com.dalrotix.sav.ods;

import android.content.Context;
import android.content.Intent;

import com.dalrotix.sav.activity.ErreurWebServiceActivity;

public abstract class DefaultSaltActions implements OdsProcessSalt.SaltActions
{
	private Context context;

	public DefaultSaltActions(Context context) {
		this.context = context;

	}

	@Override
	public void error(OdsProcessSalt.ErrorType errorType) {
		switch (errorType) {
		case NO_CONNECTION:
			Intent intentErreurWebservice = new Intent(context,ErreurWebServiceActivity.class);
			intentErreurWebservice.putExtra("erreur_network", true);

			context.startActivity(intentErreurWebservice);
			break;
		// MAP stands for every malformed or rejected salt response that OdsProcessSalt reports.
		case MAP:
			Intent intentWebservice = new Intent(context,ErreurWebServiceActivity.class);
			intentWebservice.putExtra("erreur_network", false);

			context.startActivity(intentWebservice);
			break;
		}
	}
}
