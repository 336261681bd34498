/*
 * Stand-in for the ODS client library (com.ocito.ods), which cannot be had: a small working
 * replacement with only the members the app calls. See stubs/README.md.
 */
package com.ocito.ods;

public class OdsError {
	private final OdsErrorType type;

	public OdsError(OdsErrorType type) {
		this.type = type;
	}

	public OdsErrorType getType() {
		return type;
	}
}
