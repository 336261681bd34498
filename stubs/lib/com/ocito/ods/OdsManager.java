/*
 * Stand-in for the ODS client library (com.ocito.ods), which cannot be had: a small working
 * replacement with only the members the app calls. See stubs/README.md.
 */
package com.ocito.ods;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Sends each call as an HTTP POST of its request's map (form encoded) to the server's address
 * plus the request's target. The server answers a JSON object {"map": {...}, "data": ...}; the
 * HTTP status is the response's state. The answer reaches the call's listener on the UI thread.
 */
public class OdsManager {

	/** Asset file and key that hold the server's address. */
	public static final String SETTINGS_ASSET = "dalrotix.properties";
	public static final String SERVER_URL_KEY = "ods.server.url";

	private static OdsManager instance = null;

	public static OdsManager getInstance() {
		if (instance == null) {
			instance = new OdsManager();
		}
		return instance;
	}

	public AsyncTask<OdsCall, Void, ArrayList<RequestResult>> send(Context context, OdsCall call) {
		return new OdsTask(context.getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, call);
	}

	private static class OdsTask extends AsyncTask<OdsCall, Void, ArrayList<RequestResult>> {
		private final Context context;

		OdsTask(Context context) {
			this.context = context;
		}

		@Override
		protected ArrayList<RequestResult> doInBackground(OdsCall... calls) {
			ArrayList<RequestResult> results = new ArrayList<RequestResult>();
			for (OdsCall call : calls) {
				if (!isConnected()) {
					results.add(new RequestResult(call, null, new OdsError(OdsErrorType.ErrorType_CONNECTIVITY)));
					continue;
				}
				try {
					results.add(new RequestResult(call, exchange(call.getRequest()), null));
				} catch (IOException e) {
					results.add(new RequestResult(call, null, new OdsError(OdsErrorType.ErrorType_NETWORK)));
				}
			}
			return results;
		}

		@Override
		protected void onPostExecute(ArrayList<RequestResult> results) {
			for (RequestResult result : results) {
				OdsCall call = result.getCall();
				if (result.getError() != null) {
					call.getListener().onRequestError(result.getError(), result.getResponse(), call.getFlag());
				} else {
					call.getListener().onRequestSuccess(result.getResponse(), call.getFlag());
				}
			}
		}

		private boolean isConnected() {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			return info != null && info.isConnected();
		}

		private OdsResponse exchange(OdsRequest request) throws IOException {
			StringBuilder body = new StringBuilder();
			if (request.getMap() != null) {
				for (Map.Entry<String, String> entry : request.getMap().entrySet()) {
					if (body.length() > 0) {
						body.append('&');
					}
					body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
							.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
				}
			}
			HttpURLConnection con = (HttpURLConnection) new URL(serverUrl() + request.getTarget()).openConnection();
			try {
				con.setConnectTimeout(10 * 1000);
				con.setReadTimeout(30 * 1000);
				con.setRequestMethod("POST");
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = con.getOutputStream();
				out.write(body.toString().getBytes("UTF-8"));
				out.close();
				int state = con.getResponseCode();
				InputStream in = state < 400 ? con.getInputStream() : con.getErrorStream();
				return parse(state, in == null ? "" : readAll(in));
			} finally {
				con.disconnect();
			}
		}

		private String serverUrl() throws IOException {
			Properties settings = new Properties();
			InputStream in = context.getAssets().open(SETTINGS_ASSET);
			try {
				settings.load(in);
			} finally {
				in.close();
			}
			return settings.getProperty(SERVER_URL_KEY);
		}
	}

	static OdsResponse parse(int state, String body) {
		Map<String, String> map = null;
		Object data = null;
		try {
			Object root = new JSONTokener(body).nextValue();
			if (root instanceof JSONObject) {
				JSONObject json = (JSONObject) root;
				JSONObject jsonMap = json.optJSONObject("map");
				if (jsonMap != null) {
					map = new HashMap<String, String>();
					for (Iterator<String> keys = jsonMap.keys(); keys.hasNext();) {
						String key = keys.next();
						map.put(key, jsonMap.isNull(key) ? null : jsonMap.get(key).toString());
					}
				}
				data = json.isNull("data") ? null : json.opt("data");
			}
		} catch (JSONException e) {
			// not a JSON answer: the response keeps no map and no data
		}
		return new OdsResponse(state, map, data);
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}
}
