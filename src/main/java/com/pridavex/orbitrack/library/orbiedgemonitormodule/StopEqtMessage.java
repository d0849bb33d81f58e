/*
 * Request from a named sender to the monitor module to stop one equipment; its id is both the
 * payload and a typed field.
 */
package com.pridavex.orbitrack.library.orbiedgemonitormodule;

import com.pridavex.orbitrack.library.modulecommons.GenericMessage;

public class StopEqtMessage extends GenericMessage {

    private final int eqtId;

    public StopEqtMessage(String sender, int eqtid) {
        super("stop_equipment", sender, OrbiEdgeMonitor.getModuleStaticId(), eqtid);
        this.eqtId = eqtid;
    }

    public int getEqtId() {
        return eqtId;
    }

}
