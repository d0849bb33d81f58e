package com.pridavex.orbitrack.library.scriptexecutionmodule.actions;

import com.pridavex.orbitrack.library.dataloggermodule.DataLogger;
import com.pridavex.orbitrack.library.modulecommons.GenericMessage;
import com.pridavex.orbitrack.library.modulecommons.MessageBus;
import com.pridavex.orbitrack.library.scriptexecutionmodule.ScriptExecution;

/**
 * This action asks the data logger to delete the dynamic data matching a filter.
 *
 */
public class OADeleteDynamicData extends BasicAction {

    private String filter;

    public OADeleteDynamicData(String filter) {
        this.filter = filter;
    }

    /**
     * Execute this action.
     */
    @Override
    public Integer execute() {
        //message is sent on the message queue so the good module reads it and acts upon it.
        GenericMessage message = new GenericMessage("erase_dynamic_data", ScriptExecution.getModuleStaticId(), DataLogger.getModuleStaticId(), filter);
        // The filter is passed unchanged as the payload for the data logger.
        return MessageBus.sendMessage(message);
    }

    @Override
    public String waitedResponse() {
        // The bus result is returned as the order code, unlike the static-data actions, which
        // return -1.
        return "delete_dynamic_data_response";
    }
}
