/*
 * Stand-in for the ODS client library (com.ocito.ods), which cannot be had: a small working
 * replacement with only the members the app calls. See stubs/README.md.
 */
package com.ocito.ods;

/** What one call gave: a response, or an error (with the response when there was one). */
public class RequestResult {
	private final OdsCall call;
	private final OdsResponse response;
	private final OdsError error;

	public RequestResult(OdsCall call, OdsResponse response, OdsError error) {
		this.call = call;
		this.response = response;
		this.error = error;
	}

	public OdsCall getCall() {
		return call;
	}

	public OdsResponse getResponse() {
		return response;
	}

	public OdsError getError() {
		return error;
	}
}
