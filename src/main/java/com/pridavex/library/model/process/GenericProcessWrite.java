/*
 * Builds a write process: one enabled wcl operation naming the characteristic in ref and putting
 * the subclass's getParams result in p1.
 */
package com.pridavex.library.model.process;

public abstract class GenericProcessWrite extends GenericProcess {

    private String characteristicName;

    /**
     * This constructor leaves the operation unset; the other one records it for BumbleBeeModule's
     * checks.
     */
    public GenericProcessWrite(String epc, String characteristicName) {
        super(epc);
        this.characteristicName = characteristicName;
    }
    public GenericProcessWrite(BumbleBeeOperation operation, String epc, String characteristicName) {
        super(operation, epc);
        this.characteristicName = characteristicName;
    }

    public String getCharacteristicName() {
        return characteristicName;
    }

    public abstract String getParams();

    @Override
    public String getProcessString(){
        String msg = "<pro flt=\"for,typeHonly\" cfg=\"" + getClassId() + "\" epc=\"" + getEpc() + "\">";
        // getParams is read anew on each build.
        msg+="<ope ena=\"1\" typ=\"wcl\" ref=\"" + characteristicName + "\" p1=\"" + getParams() + "\"/>";
        msg+="</pro>";
        return msg;
    }
}
