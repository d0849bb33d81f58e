package com.pridavex.orbitrack.library.scriptexecutionmodule.actions;

import com.pridavex.orbitrack.library.database.entities.StaticData;
import com.pridavex.orbitrack.library.dataloggermodule.DataLogger;
import com.pridavex.orbitrack.library.modulecommons.GenericMessage;
import com.pridavex.orbitrack.library.modulecommons.MessageBus;
import com.pridavex.orbitrack.library.scriptexecutionmodule.ScriptExecution;

/**
 * This action asks the data logger to read the dynamic data matching a where clause.
 *
 */
public class OAReadDynamicData extends BasicAction {

    private String whereClause;

    /**
     * info about the data that has not been data_sent.
     */
    private StaticData nonSentDataInfo = null;

    public OAReadDynamicData(String whereClause) {
        this.whereClause = whereClause;
    }

    /**
     * Execute this action.
     */
    @Override
    public Integer execute() {
        //message is sent on the message queue so the good module reads it and acts upon it.
        GenericMessage message = new GenericMessage("read_dynamic_data", ScriptExecution.getModuleStaticId(), DataLogger.getModuleStaticId(), whereClause);
        // The where clause is passed unchanged as the payload for the data logger, and the bus
        // result is returned as the order code.
        return MessageBus.sendMessage(message);
    }

    /**
     * Null until setNonSentDataInfo is called; execute never sets it.
     */
    public StaticData getNonSentDataInfo() {
        return nonSentDataInfo;
    }

    /**
     * Stored only for later readers of this action; it does not change what execute sends.
     */
    public void setNonSentDataInfo(StaticData nonSentDataInfo) {
        this.nonSentDataInfo = nonSentDataInfo;
    }

    @Override
    public String waitedResponse() {
        return "dynamic_data";
    }
}
