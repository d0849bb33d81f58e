/*
 * Answer of type dynamic_data sent from the data logger module to the receiver, with a
 * DynamicDataList as payload.
 */
package com.pridavex.orbitrack.library.dataloggermodule;

import com.pridavex.orbitrack.library.database.entities.DynamicDataList;
import com.pridavex.orbitrack.library.modulecommons.GenericMessage;

import java.util.List;

public class ReadDynamicDataAnswer extends GenericMessage {

    public static final String DYNAMIC_DATA = "dynamic_data";

    public ReadDynamicDataAnswer(String receiver, DynamicDataList<?> data) {
        super(DYNAMIC_DATA, DataLogger.getModuleStaticId(), receiver, data);
    }

    @Override
    public String payloadToString() {
        StringBuilder str = new StringBuilder();

        // The payload is cast to List. A 49-element list is printed in full, but one of 50 or more
        // is shown only by its size.
        if (getPayload() == null) {
            str.append("no data");
        } else if (((List) getPayload()).size() >= 50) {
            str.append("a huge ammount of data, size: ").append(((List) getPayload()).size());
        } else {
            str.append(getPayload().toString());
        }
        return str.toString();
    }

    /**
     * Reads the limitation recorded on the list; the payload must be non-null.
     */
    public Integer getAppliedLimitation() {
        return ((DynamicDataList<?>) getPayload()).getAppliedLimitation();
    }
}
