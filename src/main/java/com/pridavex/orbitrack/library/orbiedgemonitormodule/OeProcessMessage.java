/*
 * Bus message with topic orbiedge_process that carries any payload plus the equipment id it
 * concerns, kept as a separate field outside the payload.
 */
package com.pridavex.orbitrack.library.orbiedgemonitormodule;

import com.pridavex.orbitrack.library.modulecommons.GenericMessage;

public class OeProcessMessage extends GenericMessage {

    private int equipment_id;

    public OeProcessMessage(String subSystemDest, Object msgPayload, int equipment_id) {
        super("orbiedge_process", subSystemDest, OrbiEdgeMonitor.getModuleStaticId(), msgPayload);
        this.equipment_id = equipment_id;
    }

    public int getEquipment_id() {
        return equipment_id;
    }
}
