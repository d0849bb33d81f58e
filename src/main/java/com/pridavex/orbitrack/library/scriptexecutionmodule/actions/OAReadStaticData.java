/*
 * Reads the static data for one group and key from StaticDataModule and posts it back to the
 * script execution module as a "static_data" message. The bus result is returned as the order
 * code, and the script then waits for "process_data".
 */
package com.pridavex.orbitrack.library.scriptexecutionmodule.actions;

import com.pridavex.orbitrack.library.database.StaticDataModule;
import com.pridavex.orbitrack.library.database.entities.StaticDataList;
import com.pridavex.orbitrack.library.modulecommons.GenericMessage;
import com.pridavex.orbitrack.library.modulecommons.MessageBus;
import com.pridavex.orbitrack.library.scriptexecutionmodule.ScriptExecution;

/**
 * This action reads some data from the database.
 *
 */
public class OAReadStaticData extends BasicAction {

    private String grp;
    private String key;

    public OAReadStaticData(String grp, String key) {
        this.grp = grp;
        this.key = key;
    }

    /**
     * Execute this action.
     */
    @Override
    public Integer execute() throws Exception {
        StaticDataList data = (StaticDataList) StaticDataModule.getStaticData(grp, key);
        // The sender is the literal "script" rather than a module id, and the receiver is this
        // module's own id.
        GenericMessage message = new GenericMessage("static_data", "script", ScriptExecution.getModuleStaticId(), data);
        return MessageBus.sendMessage(message);
    }

    @Override
    public String waitedResponse() {
        return "process_data";
    }
}
