/*
 * Dynamic-data answer for an export that also reports progress as a fraction. The constructor is
 * private, so instances come only from ExportDataAnswerBuilder, which derives the fraction from a
 * size and a maximum.
 */
package com.pridavex.orbitrack.library.dataloggermodule;

import com.pridavex.orbitrack.library.database.entities.DynamicDataList;
import com.pridavex.orbitrack.library.database.entities.MeasurementData;

public class ReadExportDataAnswer extends ReadDynamicDataAnswer {

    private final double percentage;

    private ReadExportDataAnswer(String receiver, DynamicDataList<MeasurementData> data, double percentage) {
        super(receiver, data);
        this.percentage = percentage;
    }

    public double getPercentage() {
        return percentage;
    }

    @Override
    public String payloadToString() {
        StringBuilder message = new StringBuilder();

        message.append(super.payloadToString());
        // Scales the fraction to a percentage, so 0.25 is shown as 25.0% completed.
        message.append(", ").append(percentage * 100).append("% completed");

        return message.toString();
    }

    /**
     * Narrows the inherited payload to a measurement list with an unchecked cast.
     */
    @Override
    @SuppressWarnings("unchecked")
    public DynamicDataList<MeasurementData> getPayload() {
        return (DynamicDataList<MeasurementData>) super.getPayload();
    }

    public static class ExportDataAnswerBuilder {

        private final DynamicDataList<MeasurementData> datas;

        private final double percentage;

        public ExportDataAnswerBuilder(DynamicDataList<MeasurementData> datas, int max, int size) {
            this.datas = datas;

            // A max of 0 yields 1 and avoids dividing by zero. Otherwise size 250 and max 1000
            // give 0.25, and the value is not clamped, so a size above max gives more than 1.
            if (max == 0) {
                this.percentage = 1;
            } else {
                this.percentage = (double) size / (double) max;
            }
        }

        public ReadExportDataAnswer buildReadExportDataAnswer(String receiver) {
            return new ReadExportDataAnswer(receiver, this.datas, percentage);
        }
    }

}
