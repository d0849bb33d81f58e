/*
 * A read_dynamic_data request for measurement data that also carries a maximum; payloadToString
 * reports only that maximum, not the filter element.
 */
package com.pridavex.orbitrack.library.dataloggermodule;

import org.w3c.dom.Element;

public class ReadDecimatedDataMessage extends ReadDynamicDataMessage {

    private final int max;

    public ReadDecimatedDataMessage(String sender, Element element, int max) {
        super(sender, element, DataType.MEASUREMENT);
        this.max = max;
    }

    public int getMax() {
        return max;
    }

    @Override
    public String payloadToString() {
        StringBuilder builder = new StringBuilder();

        builder.append("decimation enabled with max: ").append(max);

        return builder.toString();
    }
}
