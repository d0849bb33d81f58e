package com.pridavex.orbitrack.library.scriptexecutionmodule.actions;

import com.pridavex.orbitrack.library.modulecommons.GenericMessage;
import com.pridavex.orbitrack.library.modulecommons.MessageBus;
import com.pridavex.orbitrack.library.scriptexecutionmodule.ScriptExecution;

/**
 * This action sends a message on the general bus.
 *
 */
public class OASendMessage extends BasicAction {

    private String moduleId;
    private String payload;

    public OASendMessage(String moduleId, String payload) {
        this.moduleId = moduleId;
        this.payload = payload;
    }

    /**
     * Execute this action.
     */
    @Override
    public Integer execute() {
        //the message is sent to the destination only; the order code is not used.
        GenericMessage msg = new GenericMessage(null, ScriptExecution.getModuleStaticId(), moduleId, payload);
        // The message type is null and the bus result is discarded.
        MessageBus.sendMessage(msg);
        // -1 is returned instead of the bus result, as BasicAction defines for an unused order
        // code.
        return -1;
    }

    @Override
    public String waitedResponse() {
        return "send_message_response";
    }
}
