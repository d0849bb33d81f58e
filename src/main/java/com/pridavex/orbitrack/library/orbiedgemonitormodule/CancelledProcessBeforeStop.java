/*
 * Bus message from the monitor module, with no destination, that lists the ids of processes
 * cancelled before a stop; the list is both the payload and a typed field.
 */
package com.pridavex.orbitrack.library.orbiedgemonitormodule;

import com.pridavex.orbitrack.library.modulecommons.GenericMessage;

import java.util.List;

public class CancelledProcessBeforeStop extends GenericMessage {
    private final List<Integer> ids;

    public CancelledProcessBeforeStop(List<Integer> ids) {
        super("cancelled_process", OrbiEdgeMonitor.getModuleStaticId(), null, ids);
        this.ids = ids;
    }

    public List<Integer> getProcessIds() {
        return ids;
    }

    @Override
    public String payloadToString() {
        return ids.toString();
    }
}
