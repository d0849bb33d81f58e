/*
 * Fetches the keys stored under one group from StaticDataModule and posts them to the script
 * execution module as a "static_data" message. This is the same message type OAReadStaticData
 * uses, and both actions wait for "process_data".
 */
package com.pridavex.orbitrack.library.scriptexecutionmodule.actions;

import com.pridavex.orbitrack.library.database.StaticDataModule;
import com.pridavex.orbitrack.library.database.entities.StaticDataList;
import com.pridavex.orbitrack.library.modulecommons.GenericMessage;
import com.pridavex.orbitrack.library.modulecommons.MessageBus;
import com.pridavex.orbitrack.library.scriptexecutionmodule.ScriptExecution;

/**
 * This action reads the static data keys from the database.
 *
 */
public class OAReadStaticKeys extends BasicAction {

    private String grp;

    public OAReadStaticKeys(String grp) {
        this.grp = grp;
    }

    /**
     * Execute this action.
     */
    @Override
    public Integer execute() throws Exception {
        // No key is given; null is passed as the second argument.
        StaticDataList data = (StaticDataList) StaticDataModule.getStaticKeys(grp, null);
        GenericMessage message = new GenericMessage("static_data", "script", ScriptExecution.getModuleStaticId(), data);
        return MessageBus.sendMessage(message);
    }

    @Override
    public String waitedResponse() {
        return "process_data";
    }
}
