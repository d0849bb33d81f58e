/*
 * Deletes the static entry for one group and key directly through StaticDataModule when executed.
 * Nothing is sent on the bus, so no order code exists and execute returns -1.
 */
package com.pridavex.orbitrack.library.scriptexecutionmodule.actions;

import com.pridavex.orbitrack.library.database.StaticDataModule;

/**
 * This action deletes some data from the database.
 *
 */
public class OADeleteStaticData extends BasicAction {

    private String grp;
    private String key;

    public OADeleteStaticData(String grp, String key) {
        this.grp = grp;
        this.key = key;
    }

    /**
     * Execute this action.
     */
    @Override
    public Integer execute() throws Exception {
        // Any exception from the delete propagates out of execute.
        StaticDataModule.deleteStaticData(grp, key);
        return -1;
    }

    @Override
    public String waitedResponse() {
        return "delete_static_data_response";
    }
}
