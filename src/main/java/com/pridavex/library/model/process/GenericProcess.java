/*
 * Base for device processes addressed by an EPC. Subclasses supply the process XML, the sender id
 * and the class id. startProcess wraps that XML in an oepro element tagged with a fresh local id
 * and sends it over the message bus.
 */
package com.pridavex.library.model.process;

import com.pridavex.orbitrack.library.modulecommons.GenericMessage;
import com.pridavex.orbitrack.library.modulecommons.MessageBus;
import com.pridavex.orbitrack.library.orbiedgemonitormodule.OrbiEdgeMonitor;
import com.pridavex.orbitrack.library.utils.ProcessIdManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class GenericProcess {

    private final static Logger logger = LoggerFactory.getLogger(GenericProcess.class);

    private String epc;
    private BumbleBeeOperation operation;

    public GenericProcess(String epc) {
        this.epc = epc;
    }

    public GenericProcess(BumbleBeeOperation operation, String epc) {
        this.epc = epc;
        this.operation = operation;
    }

    public BumbleBeeOperation getOperation() {
        return operation;
    }

    public String getEpc(){
        return epc;
    }

    public abstract String getProcessString();

    public abstract String getSourceId();
    public abstract int getClassId();

    /**
     * Example: id 7 gives <oepro id="7">…</oepro>, sent to the OrbiEdgeMonitor module under topic
     * orbiedge_process. Any exception yields -2, the value ProcessManager uses for no process.
     */
    public int startProcess() {
        try {
            int pid = ProcessIdManager.getNextLocalId();
            String mes = "<oepro id=\""+pid+"\">" + getProcessString()+ "</oepro>";

            MessageBus.sendMessage(new GenericMessage("orbiedge_process", getSourceId(), OrbiEdgeMonitor.getModuleStaticId(), mes));
            return pid;
        } catch (Exception e) {
            e.printStackTrace();
            // no process id
            return -2;
        }
    }
}
