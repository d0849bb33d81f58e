/*
 * Inserts one value under a group and key through StaticDataModule when executed. Nothing is sent
 * on the bus, so no order code exists and execute returns -1.
 */
package com.pridavex.orbitrack.library.scriptexecutionmodule.actions;

import com.pridavex.orbitrack.library.database.StaticDataModule;

/**
 * This action writes some data to the database.
 *
 */
public class OAWriteStaticData extends BasicAction {

    private String grp;
    private String key;
    private String valeur;

    public OAWriteStaticData(String grp, String key, String valeur) {
        this.grp = grp;
        this.key = key;
        this.valeur = valeur;
    }

    /**
     * Execute this action.
     */
    @Override
    public Integer execute() throws Exception {
        // Any exception from the insert propagates out of execute.
        StaticDataModule.insertSingleInStaticDataDB(grp, key, valeur);
        return -1;
    }


    @Override
    public String waitedResponse() {
        return "write_static_data_response";
    }
}
