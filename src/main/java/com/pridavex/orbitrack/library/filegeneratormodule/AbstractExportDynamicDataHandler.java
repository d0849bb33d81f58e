/*
 * Accepts export requests and lets one run at a time: while another request is current the new one
 * is queued on the module, otherwise it becomes current and the subclass sends it.
 */
package com.pridavex.orbitrack.library.filegeneratormodule;

import com.pridavex.orbitrack.library.modulecommons.GenericMessage;

public abstract class AbstractExportDynamicDataHandler implements FileGeneratorMessageHandler {
    protected final FileGeneratorModule module;

    protected AbstractExportDynamicDataHandler(FileGeneratorModule module) {
        this.module = module;
    }

    @Override
    public boolean handle(GenericMessage msg) {
        if (!(msg instanceof ExportDynamicDataMessage))
            return false;
        ExportDynamicDataMessage request = (ExportDynamicDataMessage) msg;
        // The same request object comes back here for each further page, so the identity check
        // lets it continue instead of queueing behind itself.
        if (module.getCurrentRequest() != null && module.getCurrentRequest() != request) {
            module.addRequestToWait(request);
            return true;
        }
        module.setCurrentRequest(request);
        return sendRequest(request);
    }

    protected abstract boolean sendRequest(ExportDynamicDataMessage msg);
}
