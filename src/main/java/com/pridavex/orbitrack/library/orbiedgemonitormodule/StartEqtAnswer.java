/*
 * Reply from the monitor module, with no destination, that confirms an equipment start; the id is
 * both the payload and a typed field.
 */
package com.pridavex.orbitrack.library.orbiedgemonitormodule;

import com.pridavex.orbitrack.library.modulecommons.GenericMessage;

public class StartEqtAnswer extends GenericMessage {
    private final int eqtId;

    public StartEqtAnswer(int eqtId) {
        super("start_equipment_answer", OrbiEdgeMonitor.getModuleStaticId(), null, eqtId);
        this.eqtId = eqtId;
    }

    public int getEqtId() {
        return eqtId;
    }
}
