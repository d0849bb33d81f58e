/*
 * Tracks one process under two ids, an OE id and an OT id, together with its equipment id, a
 * generic flag and a list of execution ids.
 */
package com.pridavex.orbitrack.library.orbiedgemonitormodule;

import java.util.ArrayList;
import java.util.List;

class SuiviProcess {
    private final Integer OEProcessId;
    private final Integer OTProcessId;
    private final boolean isGeneric;
    private final int equipmentId;

    private final List<Integer> executionsId;

    public SuiviProcess(Integer OEProcessId, Integer OTProcessId, boolean isGeneric, int equipmentId) {
        this.OEProcessId = OEProcessId;
        this.OTProcessId = OTProcessId;
        this.isGeneric = isGeneric;
        this.equipmentId = equipmentId;
        this.executionsId = new ArrayList<>();
    }

    public boolean isGeneric() {
        return isGeneric;
    }

    /**
     * Returns the live list, so callers add and remove execution ids directly; it starts empty and
     * is never replaced.
     */
    public List<Integer> getExecutionsId() {
        return executionsId;
    }

    public Integer getOTProcessId() {
        return OTProcessId;
    }

    public Integer getOEProcessId() {
        return OEProcessId;
    }

    public int getEquipmentId() {
        return equipmentId;
    }
}
