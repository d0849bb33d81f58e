/*
 * Error message from the monitor module, with no destination, carrying an equipment id and the
 * start state it had before the error; the caller picks the topic.
 */
package com.pridavex.orbitrack.library.orbiedgemonitormodule;

import com.pridavex.orbitrack.library.modulecommons.GenericMessage;

public class EqtErrorMessage extends GenericMessage {
    public static class EqtStatus {
        public final OrbiEdgeMonitor.EquipmentStartState before;
        public final int eqtId;

        public EqtStatus(OrbiEdgeMonitor.EquipmentStartState before, int eqtId) {
            this.before = before;
            this.eqtId = eqtId;

        }
    }

    private final EqtStatus status;

    public EqtErrorMessage(String msgTopic, EqtStatus status) {
        super(msgTopic, OrbiEdgeMonitor.getModuleStaticId(), null, status);
        this.status = status;
    }

    public EqtStatus getEquipmentStatus() {
        return status;
    }

    @Override
    public String payloadToString() {
        // For eqtId 5 the text begins "equipment 5 error: " followed by the topic, then the
        // earlier start state.
        return "equipment " + status.eqtId + " error: " + getMessageTopic() + ", status before error: " + status.before;
    }
}
