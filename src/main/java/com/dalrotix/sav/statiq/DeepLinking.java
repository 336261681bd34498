/*
 * Turns an incoming link into an activity launch, choosing the screen by the URI host, or by the
 * scheme prefix for one kind of video link. Video-call links also set the application's
 * videoCallFromDeeplink flag and start a session through Universal after the activity is launched.
 * Links that match no case open HomeActivity with installVideoApp set.
 */
package com.dalrotix.sav.statiq;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dalrotix.sav.R;
import com.dalrotix.sav.activity.ConfigButtonActivity;
import com.dalrotix.sav.activity.HomeActivity;
import com.dalrotix.sav.activity.PrequalificationActivity;
import com.dalrotix.sav.application.DalrotixSavApplication;
import com.sightcall.universal.Universal;

public class DeepLinking {

	public static void redirectionUri(Context context, Uri uri){
		Intent intent;
		// The config and bouton hosts both pass a ConnectionMsg string taken from resources.
		if("config".equals(uri.getHost())) {
			//lien de type boutondartydv://config/
			intent = new Intent(context, ConfigButtonActivity.class);
			intent.putExtra("ConnectionMsg", context.getString(R.string.deeplink_connection_config));
			context.startActivity(intent);
		} else if("bouton".equals(uri.getHost())) {
			//lien de type boutondartydv://bouton/
			if("/competences".equals(uri.getPath())) {
				//lien de type boutondartydv://bouton/competences
				intent = new Intent(context, PrequalificationActivity.class);
			} else if("/appel".equals(uri.getPath())) {
				//lien de type boutondartydv://bouton/appel?competence=1
				intent = new Intent(context, PrequalificationActivity.class);
				String competence = uri.getQueryParameter("competence");
				// CompetenceKey is added only when the query holds a competence value; otherwise
				// the prequalification screen opens as for the competences path.
				if(competence != null)
					intent.putExtra("CompetenceKey", competence);
			} else {
				// Any other bouton path falls back to HomeActivity.
				intent = new Intent(context, HomeActivity.class);
				intent.putExtra("installVideoApp", true);
			}
			intent.putExtra("ConnectionMsg", context.getString(R.string.deeplink_connection_bouton));
			context.startActivity(intent);
		} else if("video-link.example".equals(uri.getHost())) {
			//lien web de type /v/<hash>?pin=<pin>
			DalrotixSavApplication application = (DalrotixSavApplication)context.getApplicationContext();
			application.videoCallFromDeeplink = true;
			//On convertit le lien pour le faire fonctionner avec Sightcall
			String urlVideo = "boutondartypv://?sightcall=";
			String path = uri.getPath();
			// The last path segment becomes the call id. For /v/abc12 with pin=77 the extra ends
			// with abc12&pin=77, and without a pin the text null is appended.
			String hashStr = path.substring(path.lastIndexOf('/')+1);
			urlVideo += hashStr + "&pin=" + uri.getQueryParameter("pin");
			intent = new Intent(context, HomeActivity.class);
			// CLEAR_TOP reuses an existing HomeActivity in the task and closes the screens above
			// it.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("url_video", urlVideo);
			context.startActivity(intent);
			Universal.start(uri);
		} else if(uri.toString().startsWith("boutondartymag://")) {
			//lien de type boutondartymag://?sightcall=<id>&pin=<pin>
			DalrotixSavApplication application = (DalrotixSavApplication)context.getApplicationContext();
			application.videoCallFromDeeplink = true;
			intent = new Intent(context, HomeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("url_video", uri.toString());
			context.startActivity(intent);
			Universal.start(uri);
		} else {
			intent = new Intent(context, HomeActivity.class);
			intent.putExtra("installVideoApp", true);
			intent.putExtra("ConnectionMsg", context.getString(R.string.deeplink_connection_bouton));
			context.startActivity(intent);
		}
	}
	
}
