package com.pridavex.orbitrack.library.exceptions;

import com.pridavex.orbitrack.library.orbiedgemonitormodule.OrbiEdgeMonitor;

/**
 * @brief this exception occurs, when during the start of the {@link OrbiEdgeMonitor} any error occurs
 * @details this exception includes the apiState, while monitor startup failed
 */
public class OrbiedgeMonitorStartException extends Exception {
	private static final long serialVersionUID = 1L;
	/**
	 * The API state at the moment startup failed, so callers can react beyond the message.
	 */
	private OrbiEdgeMonitor.ApiState state;

	/**
	 * The state is stored without a null check, and getState() returns whatever was passed.
	 */
	public OrbiedgeMonitorStartException(OrbiEdgeMonitor.ApiState state, String message) {
		super(message);
		this.state = state;
	}
	
	public OrbiEdgeMonitor.ApiState getState() {
		return state;
	}
}
