/*
 * Fetches a salt with no parameters and hands it to a SaltActions callback. The reply must carry a
 * map with a non-null salt and status "OK", and any lapse reports MAP. A null or 501 response, or
 * a transport error, reports NO_CONNECTION. Each failure hides the loader before calling back,
 * while on success the loader is left visible for the callback to handle.
 */
package com.dalrotix.sav.ods;

import android.content.Context;
import android.os.AsyncTask;

import com.ocito.ods.OdsCall;
import com.ocito.ods.OdsError;
import com.ocito.ods.OdsManager;
import com.ocito.ods.OdsRequest;
import com.ocito.ods.OdsResponse;
import com.ocito.ods.RequestResult;

import java.util.ArrayList;
import java.util.Map;

public class OdsProcessSalt extends OdsProcess
{
	private SaltActions callback;

	public OdsProcessSalt(Context context, SaltActions callback) {
		super(context);
		this.callback = callback;

	}

	/**
	 * Starts the request and returns its AsyncTask; the outcome comes back through this object's
	 * listener methods.
	 */
	public AsyncTask<OdsCall, Void, ArrayList<RequestResult>> sendRequest()
	{
		String targetSalt = "/dalrotix/button/salt";
		OdsRequest requestSalt = new OdsRequest();

		requestSalt.setTarget(targetSalt);
		requestSalt.setMap(null);

		OdsCall callSalt = new OdsCall(this, requestSalt);

		displayLoading(true);
		return OdsManager.getInstance().send(context, callSalt);
	}

	@Override
	public void onRequestSuccess(OdsResponse response, int flag) {
		// As in the eligibility flow, every error branch here hides the loading indicator before
		// calling back.
		if (noConnection(response)) {
			displayLoading(false);
			callback.error(ErrorType.NO_CONNECTION);
		} else {

			if (response.getMap() != null && response.getMap() instanceof Map) {
				Map<String, String> map = response.getMap();

				// A salt is required even before the status is checked, so a reply with status
				// "OK" but no salt still reports MAP.
				if (map.containsKey("salt") && map.get("salt") != null) {

					// A present salt with any other status, for example "KO", is still rejected as
					// MAP.
					if ("OK".equals(map.get("status"))) {
						String salt = map.get("salt");
						callback.success(salt);
					} else {
						displayLoading(false);
						callback.error(ErrorType.MAP);
					}

				} else {
					displayLoading(false);
					callback.error(ErrorType.MAP);
				}

			} else {
				displayLoading(false);
				callback.error(ErrorType.MAP);
			}
		}
	}

	/**
	 * Transport errors map to NO_CONNECTION, since this enum has no separate case for them.
	 */
	@Override
	public void onRequestError(OdsError error, OdsResponse response, int flag) {
		displayLoading(false);
		callback.error(ErrorType.NO_CONNECTION);
	}

	public interface SaltActions {
		public void success(String salt);
		public void error(ErrorType errorType);
	}

	public enum ErrorType {
		NO_CONNECTION, MAP
	}
}
