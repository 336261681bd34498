/*
 * Gives eligibility callers a shared error() that turns each OdsProcessEligibility error type into
 * an error screen, using the stored context to start it, while success() is left to subclasses.
 */
package com.dalrotix.sav.ods;

import android.content.Context;
import android.content.Intent;

import com.dalrotix.sav.activity.ErreurAbonnementAssistanceActivity;
import com.dalrotix.sav.activity.ErreurWebServiceActivity;

public abstract class DefaultEligibilityActions implements
		OdsProcessEligibility.EligibilityActions {
	private Context context;

	public DefaultEligibilityActions(Context context) {
		this.context = context;
	}

	@Override
	public void error(OdsProcessEligibility.ErrorType errorType) {
		// NO_CONNECTION sets erreur_network to true, while MAP and MAP_PARAM reach the same screen
		// with it set to false.
		switch (errorType) {
		case NO_CONNECTION:
			Intent intentErreurWebservice = new Intent(context,
					ErreurWebServiceActivity.class);
			intentErreurWebservice.putExtra("erreur_network", true);
			context.startActivity(intentErreurWebservice);
			break;

		case MAP:
		case MAP_PARAM:
			Intent intentWebservice = new Intent(context,
					ErreurWebServiceActivity.class);
			intentWebservice.putExtra("erreur_network", false);
			context.startActivity(intentWebservice);
			break;

		// ABONNEMENT opens a separate screen and passes no extra.
		case ABONNEMENT:
			Intent intentAbonnement = new Intent(context,
					ErreurAbonnementAssistanceActivity.class);
			context.startActivity(intentAbonnement);
			break;
		}
	}
}
