/*
 * Builds a disconnect process whose operation is fixed to DISCONNECT, which BumbleBeeModule checks
 * to skip the status read after it runs.
 */
package com.pridavex.library.model.process;

public abstract class GenericProcessDisconnect extends GenericProcess {
    public GenericProcessDisconnect(String epc) {
        super(BumbleBeeOperation.DISCONNECT, epc);
    }

    @Override
    public String getProcessString() {
        String msg = "<pro flt=\"for,typeHonly\"  cfg=\"" + getClassId() + "\" epc=\"" + getEpc() + "\">";
        msg+="<ope ena=\"1\" typ=\"disc\"/>";
        msg+="</pro>";
        return msg;
    }
}
