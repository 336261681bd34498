/*
 * Stand-in for the video-call SDK, a host service that is not rebuilt here: no call is placed,
 * only the statuses and events the app reacts to. See stubs/README.md.
 */
package com.sightcall.universal.model;

/** The state of the request for an agent, with the estimated wait in seconds. */
public class AgentRequest {

	public enum Status {
		ATTENDEE_REQUEST, WAITING_TIME, SERVICE_CLOSED, SERVICE_UNAVAILABLE, AGENT_UNAVAILABLE
	}

	private final Status status;
	private final int estimatedTime;

	public AgentRequest(Status status, int estimatedTime) {
		this.status = status;
		this.estimatedTime = estimatedTime;
	}

	public Status status() {
		return status;
	}

	public int estimatedTime() {
		return estimatedTime;
	}
}
