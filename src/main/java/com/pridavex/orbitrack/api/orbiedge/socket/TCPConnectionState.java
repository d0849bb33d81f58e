package com.pridavex.orbitrack.api.orbiedge.socket;

/**
 *	<p>
 *	Les differents états de la connection TCP avec OrbiEdge.
 */
public enum TCPConnectionState {
	/**
	 * Cycle is CLOSE, OPEN_REQUESTED, OPEN, CLOSE_REQUESTED, then back to CLOSE.
	 */
	SESSION_CLOSE,
	SESSION_OPEN_REQUESTED,
	SESSION_OPEN,
	SESSION_CLOSE_REQUESTED;
}
