/*
 * Payload-free "ping" request, which Module.run answers with a PongMessage.
 */
package com.pridavex.orbitrack.library.modulecommons;

public class PingMessage extends GenericMessage {

	public PingMessage(final String source, final String destination) {
		super("ping", source, destination, null);
	}
}
