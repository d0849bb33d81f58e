/*
 * Payload-free "pong" reply, whose answer id Module.run sets to the ping's id.
 */
package com.pridavex.orbitrack.library.modulecommons;

public class PongMessage extends GenericMessage {

	public PongMessage(final String source, final String destination) {
		super("pong", source, destination, null);
	}

}
