/*
 * Request of type cancel_export_request that names the export to cancel either by device epc or by
 * request id, depending on the constructor used. The unused field is left as null or -1.
 */
package com.pridavex.orbitrack.library.dataloggermodule;

import com.pridavex.orbitrack.library.modulecommons.GenericMessage;

public class CancelExportMessage extends GenericMessage {

    private final String epc;
    private final int requestId;

    public CancelExportMessage(String sender, String receiver, String epc) {
        super("cancel_export_request", sender, receiver, epc);
        this.epc = epc;
        this.requestId = -1;
    }

    public CancelExportMessage(String sender, String receiver, int requestId) {
        super("cancel_export_request", sender, receiver, requestId);
        this.epc = null;
        this.requestId = requestId;
    }

    public String getDeviceEpc() {
        return epc;
    }

    public int getRequestId() {
        return requestId;
    }

    /**
     * -1 is the value the epc constructor sets, so a request id of -1 passed to the other
     * constructor also reads as not based on a request id.
     */
    public boolean isBasedOnRequestId() {
        return requestId != -1;
    }

    @Override
    public String payloadToString() {
        StringBuilder builder = new StringBuilder();
        builder.append("cancel export ").append(epc == null ? requestId : "for device " + epc);
        return builder.toString();
    }
}
