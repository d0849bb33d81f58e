/*
 * Wraps a thread-API Message for the message bus so that getPayload returns it already typed.
 */
package com.pridavex.orbitrack.library.orbiedgemonitormodule;

import com.pridavex.orbitrack.api.thread.Message;
import com.pridavex.orbitrack.library.modulecommons.GenericMessage;

public class APIMessage extends GenericMessage {
    public APIMessage(String msgTopic, String srcId, String destId, Message msg) {
        super(msgTopic, srcId, destId, msg);
    }

    @Override
    public com.pridavex.orbitrack.api.thread.Message getPayload() {
        // The cast holds because the constructor only accepts a Message payload.
        return (Message) super.getPayload();
    }
}
