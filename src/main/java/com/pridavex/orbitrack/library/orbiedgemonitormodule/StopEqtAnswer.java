package com.pridavex.orbitrack.library.orbiedgemonitormodule;

import com.pridavex.orbitrack.library.modulecommons.GenericMessage;

/**
 * This message is an answer to the request of stopping an equipment in OrbiEdge Monitor
 * It contains the equipment id stopped.
 */
public class StopEqtAnswer extends GenericMessage {

    /**
     * Also the payload, boxed into an Integer and sent with no destination.
     */
    private final int eqtId;

    public StopEqtAnswer(int eqtId) {
        super("stop_equipment_answer", OrbiEdgeMonitor.getModuleStaticId(), null, eqtId);
        this.eqtId = eqtId;
    }

    /**
     * Same id that the matching stop request carried.
     */
    public int getStoppedEquipmentId() {
        return eqtId;
    }

}
