/*
 * Stand-in for the ODS client library (com.ocito.ods), which cannot be had: a small working
 * replacement with only the members the app calls. See stubs/README.md.
 */
package com.ocito.ods;

public class OdsError {
	private final OdsErrorType type;
	private final String message;

	public OdsError(OdsErrorType type, String message) {
		this.type = type;
		this.message = message;
	}

	public OdsErrorType getType() {
		return type;
	}

	public String getMessage() {
		return message;
	}
}
