/*
 * Handles cancel requests and relays the data logger's reply. With no running export it answers
 * cancelled at once; if the cancel targets the running export, by id or device epc, it marks that
 * request cancelled, forwards a cancel to the data logger and remembers who asked; otherwise it
 * asks the module to drop matching queued requests and answers at once. When the logger's answer
 * arrives the status is reset to cancelled and the answer goes to the remembered requester, which
 * onExportEnd clears.
 */
package com.pridavex.orbitrack.library.filegeneratormodule;

import com.pridavex.orbitrack.library.dataloggermodule.CancelExportAnswer;
import com.pridavex.orbitrack.library.dataloggermodule.CancelExportMessage;
import com.pridavex.orbitrack.library.dataloggermodule.DataLogger;
import com.pridavex.orbitrack.library.modulecommons.GenericMessage;

public class CancelExportHandler implements FileGeneratorMessageHandler {
    private final FileGeneratorModule module;
    /**
     * Requester of a cancel aimed at the running export, set until the export ends.
     */
    private String cancelRequestSource;

    public CancelExportHandler(FileGeneratorModule module) {
        this.module = module;
    }

    @Override
    public boolean handle(GenericMessage msg) {
        if (msg instanceof CancelExportMessage) {
            CancelExportMessage request = (CancelExportMessage) msg;
            ExportDynamicDataMessage currentRequest = module.getCurrentRequest();
            if (currentRequest == null) {
                sendCancelledAnswer(request.getMessageSource());
            } else if (request.isBasedOnRequestId()) {
                // Only the running request is cancelled through the data logger; any other id is
                // handed to the module's queue handling.
                if (currentRequest.getId().intValue() == request.getRequestId()) {
                    sendCancelMessage(request);
                } else {
                    module.cancelRequestById(request.getRequestId());
                    sendCancelledAnswer(request.getMessageSource());
                }
            } else {
                // Without a request id the match is by device epc.
                if (currentRequest.getRequestedEpc().equals(request.getDeviceEpc())) {
                    sendCancelMessage(request);
                } else {
                    module.cancelRequestByEpc(request.getDeviceEpc());
                    sendCancelledAnswer(request.getMessageSource());
                }
            }
        } else if (msg instanceof CancelExportAnswer) {
            sendCancelAnswer((CancelExportAnswer) msg);
        } else {
            return false;
        }
        return true;
    }

    private void sendCancelMessage(CancelExportMessage request) {
        module.getCurrentRequest().cancel();
        module.sendMessage(new CancelExportMessage(module.getModuleId(), DataLogger.getModuleStaticId(), module.getCurrentRequest().getRequestedEpc()));
        cancelRequestSource = request.getMessageSource();
    }

    private void sendCancelAnswer(CancelExportAnswer answer) {
        // The source is read before the status reset so the reply keeps its target.
        String source = cancelRequestSource;
        module.resetStatus(ExportResult.CANCELLED);
        // The logger's own cancelled flag is passed through, so the requester learns whether the
        // cancel took effect.
        module.sendMessage(new CancelExportAnswer(module.getModuleId(), source, answer.isCancelled()));
    }

    private void sendCancelledAnswer(String source) {
        module.sendMessage(new CancelExportAnswer(module.getModuleId(), source, true));
    }

    @Override
    public void onExportEnd(ExportResult status) {
        cancelRequestSource = null;
    }
}
