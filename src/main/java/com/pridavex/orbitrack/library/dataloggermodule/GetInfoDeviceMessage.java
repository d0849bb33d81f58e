/*
 * Message of type device_info addressed to the data logger module id, with a null payload. The
 * device epc and cut percentage travel only in fields read through the getters.
 */
package com.pridavex.orbitrack.library.dataloggermodule;

import com.pridavex.orbitrack.library.modulecommons.GenericMessage;

public class GetInfoDeviceMessage extends GenericMessage {

    private String epc;
    private int cutPercentage;

    public String getEpc() {
        return epc;
    }

    public int getCutPercentage() {
        return cutPercentage;
    }

    public GetInfoDeviceMessage(String sender, String epc, int cutPercentage) {
        super("device_info", sender, DataLogger.getModuleStaticId(), null);
        this.epc = epc;
        this.cutPercentage = cutPercentage;
    }
}
