/*
 * Stand-in for the ODS client library (com.ocito.ods), which cannot be had: a small working
 * replacement with only the members the app calls. See stubs/README.md.
 */
package com.ocito.ods;

public enum OdsErrorType {
	/** The exchange with the server failed. */
	ErrorType_NETWORK,
	/** The device has no network. */
	ErrorType_CONNECTIVITY
}
