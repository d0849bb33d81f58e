/*
 * Reports a socket's host, port and state from the monitor module to any listener, with no
 * destination. The getters let receivers read these values without casting the payload.
 */
package com.pridavex.orbitrack.library.orbiedgemonitormodule;

import com.pridavex.orbitrack.library.modulecommons.GenericMessage;

public class SocketConnectionMessage extends GenericMessage {

    /*
     * Payload holding the socket details, passed to super() and then
     * copied into this message's fields.
     */
    static class DisconnectionMsgPayload {
        private final String host;
        private final int port;
        private final OrbiEdgeMonitor.SocketState state;
        DisconnectionMsgPayload(String host, int port, OrbiEdgeMonitor.SocketState state) {
            this.host = host;
            this.port = port;
            this.state = state;
        }
    }

    /**
     * The topic stays the same whatever the state is, so receivers tell states apart only through
     * getState.
     */
    private static final String TOPIC = "orbiedge_disconnection";

    private final String host;
    private final int port;
    private final OrbiEdgeMonitor.SocketState state;

    /**
     * The payload must not be null, since its fields are read right after the super call.
     */
    public SocketConnectionMessage(DisconnectionMsgPayload payload) {
        super(TOPIC, OrbiEdgeMonitor.getModuleStaticId(), null, payload);
        host = payload.host;
        port = payload.port;
        state = payload.state;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public OrbiEdgeMonitor.SocketState getState() {
        return state;
    }

    @Override
    public String payloadToString() {
        return "host: " + host +", port: " + port + " state: " + state;

    }
}
