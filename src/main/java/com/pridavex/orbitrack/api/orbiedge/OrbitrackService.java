package com.pridavex.orbitrack.api.orbiedge;

import com.pridavex.orbitrack.api.orbiedge.request.MessageRequest;
import com.pridavex.orbitrack.api.thread.Message;

/**
 * Specification for services.
 * 
 */
public interface OrbitrackService {

	/**
	 * Process a message.
	 *
	 * @return The result of the processing. It may be null.
	 */
	public abstract Message process(final Manager oc, final MessageRequest request);

}
