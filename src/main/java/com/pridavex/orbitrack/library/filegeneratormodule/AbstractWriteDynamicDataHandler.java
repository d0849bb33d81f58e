/*
 * Writes each data answer for the current export and drives paging. After a successful write it
 * sends the progress percentage to the original requester; if the answer reports a limitation it
 * updates the shared payload and passes the same request back to the export handler for the next
 * page, otherwise it ends the export as finished. All state lives in the module's current request
 * and its payload, which is changed between pages.
 */
package com.pridavex.orbitrack.library.filegeneratormodule;

import com.pridavex.orbitrack.library.database.entities.DynamicDataList;
import com.pridavex.orbitrack.library.database.entities.MeasurementData;
import com.pridavex.orbitrack.library.dataloggermodule.ReadExportDataAnswer;
import com.pridavex.orbitrack.library.modulecommons.GenericMessage;

import java.util.List;

public abstract class AbstractWriteDynamicDataHandler implements FileGeneratorMessageHandler {
    private static final int HALF_A_SECOND = 500;
    protected final FileGeneratorModule module;

    protected AbstractWriteDynamicDataHandler(FileGeneratorModule module) {
        this.module = module;
    }

    @Override
    public boolean handle(GenericMessage msg) {
        if (!(msg instanceof ReadExportDataAnswer))
            return false;
        GenericMessage currentRequest = module.getCurrentRequest();
        if (!(currentRequest instanceof ExportDynamicDataMessage))
            return false;
        ExportDynamicDataMessage request = (ExportDynamicDataMessage) currentRequest;
        // Answers arriving after a cancel are taken as handled but nothing more is written.
        if (request.isCancelled())
            return true;
        ReadExportDataAnswer answer = (ReadExportDataAnswer) msg;
        DynamicDataList<MeasurementData> data = answer.getPayload();
        ExportDynamicDataPayload payload = (ExportDynamicDataPayload) request.getPayload();
        // On a failed write no progress is sent and the request stays current.
        if (!writeCsv(data, payload))
            return false;
        double percentage = answer.getPercentage();
        sendAnswerMessage("export_data_answer", module.getModuleId(), request.getMessageSource(), percentage, request.getId());
        Integer limitation = answer.getAppliedLimitation();
        // A non-null limitation means another page is requested; the next write appends when the
        // limitation is non-zero.
        if (limitation != null) {
            payload.setAppend(limitation != 0);
            if (!payload.isPagingByOffset()) {
                // Time-based paging resumes just past the last written row: a last timestamp of
                // 10000 gives a next start of 10500.
                payload.setTsStart(data.get(data.size() - 1).getTstamp() + HALF_A_SECOND);
            }

            FileGeneratorMessageHandler exportHandler = module.getHandler("export_dynamic_data");
            // Passing the same request object lets the export handler's identity check accept it
            // and send the next query.
            return exportHandler.handle(request);
        } else {
            module.resetStatus(ExportResult.FINISHED);
        }
        return true;
    }

    private void sendAnswerMessage(String type, String source, String target, double percentage, Integer requestId) {
        GenericMessage answer = new GenericMessage(type, source, target, percentage);
        answer.setAnswerToMessageWithId(requestId);
        module.sendMessage(answer);
    }

    protected abstract boolean writeCsv(List<MeasurementData> data, ExportDynamicDataPayload payload);
}
