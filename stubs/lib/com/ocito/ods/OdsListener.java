/*
 * Stand-in for the ODS client library (com.ocito.ods), which cannot be had: a small working
 * replacement with only the members the app calls. See stubs/README.md.
 */
package com.ocito.ods;

public interface OdsListener {
	void onRequestSuccess(OdsResponse response, int flag);

	void onRequestError(OdsError error, OdsResponse response, int flag);
}
