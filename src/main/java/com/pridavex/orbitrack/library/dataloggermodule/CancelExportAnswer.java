/*
 * Reply of type cancel_export_answer that carries whether an export was cancelled, both as its
 * payload and in a field. payloadToString renders it as export cancelled or export not cancelled.
 */
package com.pridavex.orbitrack.library.dataloggermodule;

import com.pridavex.orbitrack.library.modulecommons.GenericMessage;

public class CancelExportAnswer extends GenericMessage {

    private final boolean cancelled;

    public CancelExportAnswer(String sender, String receiver, boolean cancelled) {
        super("cancel_export_answer", sender, receiver, cancelled);
        this.cancelled = cancelled;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public String payloadToString() {
        StringBuilder builder = new StringBuilder();
        builder.append("export ").append(cancelled ? "cancelled" : "not cancelled");
        return builder.toString();
    }
}
