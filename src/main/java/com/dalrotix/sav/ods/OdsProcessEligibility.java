/*
 * Sends an eligibility request carrying an id and salt, then reads the reply in the listener
 * callbacks. onRequestSuccess checks the connection and the response map, may re-save the current
 * user with a new physical-button value, and on eligibilite "1" parses the JSON data into the
 * prequalification provider, clears the static flag and calls success(). Every other outcome
 * reports an ErrorType. The flag is shared by all instances, so callers read it with
 * shouldRequestEligibility() and reset it with setEligibilityDirty().
 */
package com.dalrotix.sav.ods;

import android.content.Context;
import android.os.AsyncTask;

import com.dalrotix.sav.bean.EligibilitePrequalification;
import com.dalrotix.sav.bean.User;
import com.dalrotix.sav.provider.PrequalifProvider;
import com.ocito.ods.OdsCall;
import com.ocito.ods.OdsError;
import com.ocito.ods.OdsManager;
import com.ocito.ods.OdsRequest;
import com.ocito.ods.OdsResponse;
import com.ocito.ods.RequestResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OdsProcessEligibility extends OdsProcess
{

	/**
	 * Static, so one value covers every instance: it becomes false only after a reply with
	 * eligibilite "1" and returns to true through setEligibilityDirty().
	 */
	private static boolean requestEligibility = true;
	private EligibilityActions callback;

	public OdsProcessEligibility(Context context, EligibilityActions callback) {
		super(context);
		this.callback = callback;
	}

	/**
	 * Returns the task started by OdsManager; the result arrives later through onRequestSuccess or
	 * onRequestError on this same object.
	 */
	public AsyncTask<OdsCall, Void, ArrayList<RequestResult>> sendRequest(
			String id, String salt)
	{
		String targetEligibilite = "/dalrotix/button/eligibilite";
		OdsRequest requestEligibilite = new OdsRequest();

		Map<String, String> param = new HashMap<String, String>();
		param.put("id", id);
		param.put("salt", salt);

		requestEligibilite.setTarget(targetEligibilite);
		requestEligibilite.setMap(param);

		OdsCall callEligibilite = new OdsCall(this, requestEligibilite);

		// Every error path hides this indicator before calling back; on success the success()
		// callback handles it.
		displayLoading(true);
		return OdsManager.getInstance().send(context, callEligibilite);
	}

	@Override
	public void onRequestSuccess(OdsResponse response, int flag)
	{
		if (noConnection(response)) {
			displayLoading(false);
			callback.error(ErrorType.NO_CONNECTION);

		} 
		else {

			if (response.getMap() != null && response.getMap() instanceof Map) {
				Map<String, String> map = response.getMap();
				
				// Both a Java null and the literal string "null" are ignored; otherwise the
				// current user is saved again with unchanged credentials and the new button value.
				if(map.containsKey("bouton_physique") && map.get("bouton_physique")!=null && !"null".equals(map.get("bouton_physique"))){
					User user = User.loadCurrentUser(context);
					User.saveAsCurrentUser(context, user.getLastEmail(), user.getLastPassword(), user.getIdSybel(), user.getTelephoneBouton(), map.get("bouton_physique"));
				}

				// A missing or null eligibilite key reports MAP_PARAM, whereas a missing map
				// reports MAP.
				if (map.containsKey("eligibilite")
						&& map.get("eligibilite") != null) {
					
					String eligibilite = map.get("eligibilite");

					// Any value other than "1", such as "0", is reported as ABONNEMENT.
					if (eligibilite.equals("1")) {
						
						// Data that is not a JSONArray skips parsing but still counts as success,
						// and the provider is not updated by this call.
						if(response.getData()!=null && response.getData() instanceof JSONArray) {
							JSONArray json = (JSONArray) response.getData();
							
							ArrayList<EligibilitePrequalification> listePrequalification = new ArrayList<EligibilitePrequalification>();
							JSONObject jsonObject;
							for(int i=0; i<json.length();i++) {
								try {
									// Entries that are not objects are skipped, and a
									// JSONException on one entry is printed and skipped, so three
									// entries with one bad entry yield a list of two.
									if(json.get(i) != null && json.get(i) instanceof JSONObject) {
										jsonObject = (JSONObject)json.get(i);
										EligibilitePrequalification prequalification = new EligibilitePrequalification(jsonObject);
										listePrequalification.add(prequalification);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							
							PrequalifProvider.getInstance().setPrequalifList(listePrequalification);
						}

						// Cleared before success() so that the callback already sees
						// shouldRequestEligibility() as false.
						requestEligibility = false; 
						callback.success();
						
					} else {
						
						displayLoading(false);
						callback.error(ErrorType.ABONNEMENT);
					}

				} else {
					displayLoading(false);
					callback.error(ErrorType.MAP_PARAM);
				}

			} else {
				displayLoading(false);
				callback.error(ErrorType.MAP);
			}
		}

	}

	/**
	 * A transport error is reported as NO_CONNECTION, the same as a null or 501 response.
	 */
	@Override
	public void onRequestError(OdsError error, OdsResponse response, int flag)
	{
		displayLoading(false);
		callback.error(ErrorType.NO_CONNECTION);
	}
	
	public static boolean shouldRequestEligibility() {
		return requestEligibility;
	}
	
	public static void setEligibilityDirty() {
		requestEligibility = true;
	}

	public interface EligibilityActions {
		public void success();
		public void error(ErrorType errorType);
	}
	
	public enum ErrorType {
		NO_CONNECTION,
		MAP,
		MAP_PARAM,
		ABONNEMENT
	}
}
