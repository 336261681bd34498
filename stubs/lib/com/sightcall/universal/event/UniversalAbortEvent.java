/*
 * Stand-in for the video-call SDK, a host service that is not rebuilt here: no call is placed,
 * only the statuses and events the app reacts to. See stubs/README.md.
 */
package com.sightcall.universal.event;

/** The call was ended by the service. */
public class UniversalAbortEvent {
}
