/*
 * Stand-in for the video-call SDK, a host service that is not rebuilt here: no call is placed,
 * only the statuses and events the app reacts to. See stubs/README.md.
 */
package com.sightcall.universal.event;

import com.sightcall.universal.model.AgentRequest;

public class UniversalAgentRequestEvent {
	private final AgentRequest request;

	public UniversalAgentRequestEvent(AgentRequest request) {
		this.request = request;
	}

	public AgentRequest request() {
		return request;
	}
}
