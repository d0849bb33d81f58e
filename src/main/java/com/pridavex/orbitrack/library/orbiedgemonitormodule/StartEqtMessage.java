/*
 * Request to the monitor module to start an equipment, given either full EquipmentParams or only
 * its id.
 */
package com.pridavex.orbitrack.library.orbiedgemonitormodule;

import com.pridavex.orbitrack.library.modulecommons.GenericMessage;

public class StartEqtMessage extends GenericMessage {

    private final EquipmentParams param;
    private final int eqtId;

    public StartEqtMessage(String sender, EquipmentParams eqt) {
        super("start_equipment", sender, OrbiEdgeMonitor.getModuleStaticId(), eqt);
        param = eqt;
        eqtId = eqt.getId();
    }

    /**
     * In the id-only form getEqtParam returns null, so receivers must handle a start without
     * parameters.
     */
    public StartEqtMessage(String sender, int eqtId) {
        super("start_equipment", sender, OrbiEdgeMonitor.getModuleStaticId(), eqtId);
        param = null;
        this.eqtId = eqtId;
    }

    public int getEqtId() {
        return eqtId;
    }

    public EquipmentParams getEqtParam() {
        return param;
    }

}
