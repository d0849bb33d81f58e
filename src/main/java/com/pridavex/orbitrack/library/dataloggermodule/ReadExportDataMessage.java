/*
 * Export request for measurement data that carries, beside the filter element, an optional time
 * window and a device epc.
 */
package com.pridavex.orbitrack.library.dataloggermodule;

import org.w3c.dom.Element;

public class ReadExportDataMessage extends ReadDynamicDataMessage {

    /**
     * Boxed Longs let either bound be null; getTsBegin returns tsStart.
     */
    private final Long tsStart;
    private final Long tsEnd;
    private final String epc;

    public ReadExportDataMessage(String sender, Element element, Long tsStart, Long tsEnd, String epc) {
        super(sender, element, DataType.MEASUREMENT);
        this.tsStart = tsStart;
        this.tsEnd = tsEnd;
        this.epc = epc;
    }

    public Long getTsBegin() {
        return tsStart;
    }

    public Long getTsEnd() {
        return tsEnd;
    }

    public String getEpc() {
        return epc;
    }
}
