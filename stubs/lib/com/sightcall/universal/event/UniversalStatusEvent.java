/*
 * Stand-in for the video-call SDK, a host service that is not rebuilt here: no call is placed,
 * only the statuses and events the app reacts to. See stubs/README.md.
 */
package com.sightcall.universal.event;

import com.sightcall.universal.Universal;

public class UniversalStatusEvent {
	private final Universal.Status status;

	public UniversalStatusEvent(Universal.Status status) {
		this.status = status;
	}

	public Universal.Status status() {
		return status;
	}
}
