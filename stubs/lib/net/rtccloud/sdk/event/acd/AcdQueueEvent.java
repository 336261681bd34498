/*
 * Stand-in for the video-call SDK, a host service that is not rebuilt here: no call is placed,
 * only the statuses and events the app reacts to. See stubs/README.md.
 */
package net.rtccloud.sdk.event.acd;

/** Position of the caller in the agents' queue. */
public class AcdQueueEvent {
	private final int index;
	private final int length;

	public AcdQueueEvent(int index, int length) {
		this.index = index;
		this.length = length;
	}

	public int index() {
		return index;
	}

	public int length() {
		return length;
	}
}
