/*
 * Stand-in for the ODS client library (com.ocito.ods), which cannot be had: a small working
 * replacement with only the members the app calls. See stubs/README.md.
 */
package com.ocito.ods;

import java.util.Map;

/** The server's answer: its HTTP state, its map of strings and its data (JSONObject or JSONArray). */
public class OdsResponse {
	private final int state;
	private final Map<String, String> map;
	private final Object data;

	public OdsResponse(int state, Map<String, String> map, Object data) {
		this.state = state;
		this.map = map;
		this.data = data;
	}

	public int getState() {
		return state;
	}

	public Map<String, String> getMap() {
		return map;
	}

	public Object getData() {
		return data;
	}
}
