/*
 * On a broadcast where the receiving context is a HomeActivity, it flags that activity's intent
 * with VIDEO_ABORT and stops the video session through Universal. Other contexts are ignored.
 */
package com.dalrotix.sav.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalrotix.sav.activity.HomeActivity;
import com.sightcall.universal.Universal;

public class VideoBroadcastReceiver extends BroadcastReceiver {

	public static final String VIDEO_ABORT = "videoAbort";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if(context instanceof HomeActivity) {
			((HomeActivity)context).getIntent().putExtra(VIDEO_ABORT, true);
			Universal.stop();
		}
	}

}
