/*
 * Builds a read process with one enabled rcl operation per characteristic name, each naming its
 * characteristic in ref, inside a pro element carrying the class id and EPC.
 */
package com.pridavex.library.model.process;

public abstract class GenericProcessRead extends GenericProcess {

    private String ope;
    private String characteristicNames[];

    public GenericProcessRead(String epc, String... characteristicNames) {
        super(epc);
        this.characteristicNames = characteristicNames;
    }

    /**
     * Names a and b give two rcl elements, a first. With no names the field keeps its old value,
     * initially null, which getProcessString skips.
     */
    private String getProcessOpe() {
        if(characteristicNames != null && characteristicNames.length > 0){

            ope = "<ope ena=\"1\" typ=\"rcl\" ref=\"" + characteristicNames[0] + "\"/>";

            for(int i = 1; i < characteristicNames.length; i++){
                ope += "<ope ena=\"1\" typ=\"rcl\" ref=\"" + characteristicNames[i] + "\"/>";
            }
        }
        return ope;
    }

    @Override
    public String getProcessString(){
        String msg = "<pro flt=\"for,typeHonly\" cfg=\"" + getClassId() + "\" epc=\"" + getEpc() + "\">";
        String processOpe = getProcessOpe();
        if(processOpe != null){
            msg+=processOpe;
        }
        msg+="</pro>";
        return msg;
    }
}
