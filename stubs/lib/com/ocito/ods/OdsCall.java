/*
 * Stand-in for the ODS client library (com.ocito.ods), which cannot be had: a small working
 * replacement with only the members the app calls. See stubs/README.md.
 */
package com.ocito.ods;

/** A request, the listener its answer goes to, and the flag handed back with it (0 unless set). */
public class OdsCall {
	private final OdsListener listener;
	private final OdsRequest request;
	private int flag = 0;

	public OdsCall(OdsListener listener, OdsRequest request) {
		this.listener = listener;
		this.request = request;
	}

	public OdsListener getListener() {
		return listener;
	}

	public OdsRequest getRequest() {
		return request;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}
}
