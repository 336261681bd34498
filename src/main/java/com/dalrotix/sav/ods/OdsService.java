/*
 * Static factories that build and send ODS requests for login, forgotten password, dring and init
 * parameters, alongside the response-state and request-flag constants. Each factory fills an
 * OdsRequest with a target and a parameter map, wraps it in an OdsCall with the caller's listener,
 * and starts it through the OdsManager singleton, returning the task. A listener that handles
 * several requests can tell them apart by the flag set on the call.
 */
package com.dalrotix.sav.ods;

import android.app.Activity;
import android.os.AsyncTask;

import com.ocito.ods.OdsCall;
import com.ocito.ods.OdsListener;
import com.ocito.ods.OdsManager;
import com.ocito.ods.OdsRequest;
import com.ocito.ods.RequestResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class OdsService
{
	/**
	 * Response state codes; OdsProcess.noConnection compares getState() against NO_CONNECTION.
	 */
	public final static int REQUEST_OK = 200;
	public final static int NO_CONNECTION = 501;
	/**
	 * Flags set on calls so that a shared listener can tell which request a reply belongs to.
	 */
	public static final int SERIAL_LOGIN = 1;
	public static final int SERIAL_SALT = 2;
	public final static int SERIAL_ELIGIBILITE = 3;
	public final static int SERIAL_DRING = 4;
	public final static int SERIAL_INIT_PARAMS = 5;

	public static AsyncTask<OdsCall, Void, ArrayList<RequestResult>> createRequestLogin(
			String mailID, String password, Activity activity, OdsListener listener)
	{
		String targetLogin = "/dalrotix/login";
		OdsRequest requestLogin = new OdsRequest();

		Map<String, String> param = new HashMap<String, String>();
		// The login and forgotten-password requests both send this same fixed userAgent value
		// along with the email.
		param.put("userAgent", "dalrotixAndroid_v1");
		param.put("email", mailID);
		param.put("password", password);

		requestLogin.setTarget(targetLogin);
		requestLogin.setMap(param);

		OdsCall callLogin = new OdsCall(listener, requestLogin);
		callLogin.setFlag(SERIAL_LOGIN);
		return OdsManager.getInstance().send(activity, callLogin);
	}

	public static AsyncTask<OdsCall, Void, ArrayList<RequestResult>> createRequestForgetPassword(
			String mailID, Activity activity, OdsListener listener)
	{
		String targetForgetPassword = "/dalrotix/forgetPassword";
		OdsRequest requestForgetPassword = new OdsRequest();

		Map<String, String> mapParam = new HashMap<String, String>();
		mapParam.put("userAgent", "dalrotixAndroid_v1");
		mapParam.put("email", mailID);

		requestForgetPassword.setTarget(targetForgetPassword);
		requestForgetPassword.setMap(mapParam);

		// No flag is set here, unlike the other three factories, so a listener cannot match this
		// reply to a SERIAL_ constant.
		OdsCall callForgetPassword = new OdsCall(listener, requestForgetPassword);
		return OdsManager.getInstance().send(activity, callForgetPassword);
	}

	public static AsyncTask<OdsCall, Void, ArrayList<RequestResult>> createRequestDring(
			String mSybelID, String mSalt, String service, Activity activity, OdsListener listener)
	{
		String targetDring = "/dalrotix/button/dring";
		OdsRequest requestDring = new OdsRequest();

		Map<String, String> mapParam = new HashMap<String, String>();
		// Uses the same id and salt keys as the eligibility request, plus competence carrying the
		// chosen service.
		mapParam.put("id", mSybelID);
		mapParam.put("salt", mSalt);
		mapParam.put("competence", service);


		requestDring.setTarget(targetDring);
		requestDring.setMap(mapParam);

		OdsCall callDring = new OdsCall(listener, requestDring);
		callDring.setFlag(SERIAL_DRING);

		return OdsManager.getInstance().send(activity, callDring);
	}

	public static AsyncTask<OdsCall, Void, ArrayList<RequestResult>> createRequestInitParams(
			Activity activity, OdsListener listener) {
		String targetInitParams = "/dalrotix/sav/getInitParams";
		OdsRequest requestInitParams = new OdsRequest();

		requestInitParams.setTarget(targetInitParams);
		// No parameter map is set, so the request's only input is its target.
		requestInitParams.setMap(null);

		OdsCall callInitParams = new OdsCall(listener, requestInitParams);
		callInitParams.setFlag(SERIAL_INIT_PARAMS);


		return OdsManager.getInstance().send(activity, callInitParams);
	}
}
