/*
 * Writes measurement records of one device to a delimited UTF-8 file, one row per record and one
 * column per gauge (sensor field). A first call (`firstWrite`) creates the file with three header
 * rows (column labels, then units and the date pattern) followed by data rows. It also stores the
 * separator, date format, column order and output sensor list in fields. Later append calls
 * (`appendWrite`) reuse that stored state. If an append finds gauges not seen before, it first
 * rewrites the whole file with extra columns. `onExportEnd` clears the state, so `firstWrite` must
 * run before any append of the same export.
 */
package com.pridavex.orbitrack.library.filegeneratormodule;

import com.pridavex.orbitrack.api.orbiedge.business.class_orbitrack.ClassSensor;
import com.pridavex.orbitrack.library.database.entities.DDValue;
import com.pridavex.orbitrack.library.database.entities.MeasurementData;
import com.pridavex.orbitrack.library.map.classxml.OtClass;
import com.pridavex.orbitrack.library.utils.ProcessOrbitrackLoader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SingleGaugeWriteHandler extends AbstractWriteDynamicDataHandler {

    private static Logger logger = LoggerFactory.getLogger(SingleGaugeWriteHandler.class);

    /**
     * Charset used both for writing output and for reading the file back during a rewrite.
     */
    private static final String UTF_8 = "UTF-8";
    /**
     * Built once by `firstWrite` and reused by appends, so every row's timestamp has the same
     * pattern and zone.
     */
    private SimpleDateFormat dateFormat;
    /**
     * Set from whichever of event or time comes first in the payload's label map; it controls
     * column order in the header, unit and data rows alike.
     */
    private boolean isEventFirst = true;
    /**
     * True when the event label is null, which drops the event column from every row.
     */
    private boolean isHideEvent;
    /**
     * Sensors allowed in the output, computed by `firstWrite`; appends depend on it being
     * non-null.
     */
    private List<String> outputList;
    private String separator;

    public SingleGaugeWriteHandler(FileGeneratorModule fileGeneratorModule) {
        super(fileGeneratorModule);
    }


    /**
     * Identity hook applied to each numeric reading before formatting; subclasses can override it
     * to rescale values per gauge.
     */
    protected double convertFloatValue(String gauge, double value) {
        return value;
    }

    /**
     * Identity hook for readings that arrive as strings.
     */
    protected String convertStringValue(String gauge, String value) {
        return value;
    }

    /**
     * Identity hook for the `String.format` pattern taken from the sensor definition.
     */
    protected String convertFormat(String gauge, String format) {
        return format;
    }

    /**
     * Identity hook for the unit text written in the unit row and in rewritten headers.
     */
    protected String convertUnit(String gauge, String unit) {
        return unit;
    }


    @Override
    protected boolean writeCsv(final List<MeasurementData> measurementList, ExportDynamicDataPayload exportPayload) {
        // An empty batch writes nothing, not even headers, and counts as success.
        if (measurementList.size() == 0) {
            return true;
        }

        // A non-null gauge identifier field means records from several devices, which this
        // single-device layout cannot represent.
        if (exportPayload.getGaugeIdentifierField() != null) {
            throw new RuntimeException("can not handle multiple gauge device");
        }
        if (exportPayload.isAppend()) {
            return appendWrite(measurementList, exportPayload);
        } else {
            return firstWrite(measurementList, exportPayload);
        }
    }

    /**
     * Each step below fills state the next one needs: `outputList` before the gauge scan,
     * `separator` before any header, known gauges before the header and unit rows.
     */
    private boolean firstWrite(List<MeasurementData> measurementList, ExportDynamicDataPayload exportPayload) {
        String fileName = exportPayload.getFilePath();

        prepareParentFolder(fileName);

        OtClass otClass = getOtClass(measurementList);

        outputList = checkFilterList(exportPayload.getFieldFilter(), otClass);
        // When the filter leaves no sensor, no file is created and success is returned.
        if (outputList.isEmpty()) {
            return true;
        }

        dateFormat = initialDateFormater(exportPayload.getDateFormat(), exportPayload.getTimezone());

        separator = exportPayload.getSeparator();

        BufferedWriter writer = null;
        try {
            // Opened without append, so an existing file at the path is truncated.
            writer = getWriter(fileName, false);

            // The return value is ignored here because there is no existing content to widen; this
            // call only fixes the column set before the headers are written.
            findSingleGauge(measurementList, exportPayload);

            //event and time header
            writeEventAndTimeHeader(writer, exportPayload.getEventAndTimeLabel().entrySet().iterator());

            //gauge header
            writeSensorHeader(writer, exportPayload, otClass);

            //output unit
            writeUnitLine(writer, exportPayload, otClass);

            //gauge data for single device
            writeSingleGaugeData(writer, measurementList, exportPayload, otClass);
        } catch (FileNotFoundException e) {
            logger.error("", e);
            return false;
        } catch (IOException e) {
            logger.error("", e);
            return false;
        } finally {
            closeWriter(writer);
        }

        return true;
    }

    private boolean appendWrite(List<MeasurementData> measurementList, ExportDynamicDataPayload exportPayload) {
        // `outputList` was computed by `firstWrite`; an empty list means the first write produced
        // no file, so appends do nothing either.
        if (outputList.isEmpty()) {
            return true;
        }
        int findNewGauge = findSingleGauge(measurementList, exportPayload);

        OtClass otClass = getOtClass(measurementList);
        BufferedWriter writer = null;
        try {
            // New gauges make every existing row too short, so the file is widened before the new
            // rows are appended.
            if (findNewGauge > 0) {
                rewriteData(findNewGauge, exportPayload, otClass);
            }

            writer = getWriter(exportPayload.getFilePath(), true);

            writeSingleGaugeData(writer, measurementList, exportPayload, otClass);
        } catch (FileNotFoundException e) {
            logger.error("", e);
            return false;
        } catch (IOException e) {
            logger.error("", e);
            return false;
        } finally {
            closeWriter(writer);
        }

        return true;
    }

    private void writeEventAndTimeHeader(BufferedWriter bw,
            Iterator<Map.Entry<ExportDynamicDataPayload.TimeEventColumn, String>> iterator) throws IOException {
        // Reads exactly two entries from the map, so the label map must hold both the event and
        // the time entry; the first one read decides the column order.
        Map.Entry<ExportDynamicDataPayload.TimeEventColumn, String> entry = iterator.next();
        isEventFirst = entry.getKey().equals(ExportDynamicDataPayload.TimeEventColumn.EVENT);
        if (isEventFirst) {
            // The hide decision applies only to the event column; the time label is always
            // written.
            isHideEvent = entry.getValue() == null;
            if (!isHideEvent) {
                bw.append(entry.getValue()).append(separator);
            }
            bw.append(iterator.next().getValue());
        } else {
            bw.append(entry.getValue());

            entry = iterator.next();
            isHideEvent = entry.getValue() == null;
            if (!isHideEvent) {
                bw.append(separator).append(entry.getValue());
            }
        }

    }

    private void writeSensorHeader(BufferedWriter bw, ExportDynamicDataPayload exportPayload, OtClass otClass)
            throws IOException {
        // Each gauge column header is the device EPC and the sensor short label joined by a space,
        // for example "E200 Temp". The row is finished by the `newLine` below.
        for (String gauge : exportPayload.getKnownGauge()) {
            ClassSensor sensor = otClass.getSensor(gauge);
            bw.append(separator).append(exportPayload.getEpc()).append(" ").append(sensor.getShortlabel());
        }

        bw.newLine();
    }

    private void writeUnitLine(BufferedWriter bw, ExportDynamicDataPayload exportPayload, OtClass otClass)
            throws IOException {
        // The unit row mirrors the header layout: "#" sits under the event column and the date
        // pattern under the time column.
        if (!isHideEvent) {
            if (isEventFirst) {
                bw.append("#").append(separator).append(exportPayload.getDateFormat());
            } else {
                bw.append(exportPayload.getDateFormat()).append(separator).append("#");
            }
        } else {
            bw.append(exportPayload.getDateFormat());
        }

        for (String gauge : exportPayload.getKnownGauge()) {
            ClassSensor sensor = otClass.getSensor(gauge);
            bw.append(separator).append(convertUnit(gauge, sensor.getDat().getUni()));
        }

        bw.newLine();
    }

    /**
     * Copies the file line by line into a temporary file named after the original plus the current
     * millisecond time. Each line is extended with one column per new gauge. The original is then
     * replaced by the temporary file. The new gauges are taken as the last `newGaugeAmount`
     * entries of the known gauge list.
     */
    private void rewriteData(int newGaugeAmount, ExportDynamicDataPayload exportPayload, OtClass otClass)
            throws IOException {

        final String fileName = exportPayload.getFilePath();
        BufferedReader reader = null;
        BufferedWriter writer = null;
        File tmpFile = null;
        boolean rewriteDone = false;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), UTF_8));

            tmpFile = new File(fileName + System.currentTimeMillis());
            writer = getWriter(tmpFile, false);

            int lastGaugeIndex = exportPayload.getKnownGaugeSize();
            List<String> newGauges = exportPayload.getKnownGauge().subList(lastGaugeIndex - newGaugeAmount,
                    lastGaugeIndex);
            String tmp;
            int rowIndex = 0;
            while ((tmp = reader.readLine()) != null) {
                if (rowIndex > 0) {
                    writer.newLine();
                    // Flushes every 2000 lines. Resetting the counter to 2 rather than 0 keeps it
                    // past the two header rows, so later lines still get "no data" instead of
                    // labels or units.
                    if (rowIndex == 2000) {
                        writer.flush();
                        rowIndex = 2;
                    }
                }

                writer.append(tmp);
                appendEndOfLineNoDataOnSimpleGauge(writer, rowIndex, newGauges, exportPayload.getEpc(), otClass);

                rowIndex++;
            }
            // A trailing line break is added so rows appended afterwards start on their own line.
            if (rowIndex > 0) {
                writer.newLine();
            }
            writer.flush();
            rewriteDone = true;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    logger.error("", e);
                }
                closeWriter(writer);
            }
            if (tmpFile != null) {
                // The original is replaced only after the whole copy succeeded; on failure the
                // partial temporary file is removed and the original stays as it was.
                if (rewriteDone) {
                    File originFile = new File(fileName);
                    originFile.delete();
                    tmpFile.renameTo(originFile);
                } else {
                    tmpFile.delete();
                }
            }
        }
    }

    /**
     * The content depends on the row: row 0 gets header labels, row 1 gets units, and every later
     * row gets "no data" for each new gauge, keeping column counts aligned.
     */
    private void appendEndOfLineNoDataOnSimpleGauge(BufferedWriter bw, int rowIndex,
                                                    List<String> newGauge, String epc, OtClass otClass) throws IOException {
        for (String gauge : newGauge) {
            ClassSensor sensor = otClass.getSensor(gauge);
            if (rowIndex == 0) {
                bw.append(separator).append(epc).append(" ").append(sensor.getShortlabel());
            } else if (rowIndex == 1) {
                bw.append(separator).append(convertUnit(gauge, sensor.getDat().getUni()));
            } else {
                bw.append(separator).append("no data");
            }
        }
    }

    private void writeSingleGaugeData(BufferedWriter bw, List<MeasurementData> measurementList,
                                      ExportDynamicDataPayload exportPayload, OtClass otClass) throws IOException {
        int rowIndex = 0;
        for (MeasurementData record : measurementList) {
            // The leading columns follow the same event/time order chosen when the header was
            // written; the event column holds the record's `did`.
            if (!isHideEvent) {
                if (isEventFirst) {
                    bw.append(String.valueOf(record.getDid())).append(separator)
                            .append(dateFormat.format(record.getTstamp()));
                } else {
                    bw.append(dateFormat.format(record.getTstamp())).append(separator)
                            .append(String.valueOf(record.getDid()));
                }
            } else {
                bw.append(dateFormat.format(record.getTstamp()));
            }

            // Columns follow the known gauge order, not the order of values inside the record, so
            // rows stay aligned with the header.
            for (String gauge : exportPayload.getKnownGauge()) {
                ClassSensor sensor = otClass.getSensor(gauge);
                boolean sensorDataDone = false;
                for (DDValue value : record.getValues()) {
                    String fieldName = value.getFld();
                    // Only the first value whose field matches the gauge is written; later
                    // duplicates for the same field are skipped.
                    if (!sensorDataDone && gauge.equals(fieldName)) {
                        if (value.getValue() instanceof String) {
                            bw.append(separator).append(convertStringValue(gauge, String.valueOf(value.getValue())));
                        } else {
                            // Non-string values are parsed through their text form and formatted
                            // with the sensor's pattern. `Locale.UK` forces a '.' decimal point,
                            // so pattern "%.2f" with 3.14159 gives "3.14" whatever the default
                            // locale is.
                            double data = Double.valueOf(value.getValue().toString());
                            bw.append(separator).append(String.format(Locale.UK, convertFormat(gauge, sensor.getDat().getFmt()), convertFloatValue(gauge, data)));
                        }
                        sensorDataDone = true;
                    }
                }
                // A gauge absent from this record still gets a cell, so every row has the same
                // number of columns as the header.
                if (!sensorDataDone) {
                    String deviceEPC = exportPayload.getEpc();
                    String sensorID = sensor.getId();
                    Long timestamp = record.getTstamp();
                    if (deviceEPC != null && sensorID != null && timestamp != null) {
                        logger.trace("No data for device {}, sensor {}, time {}", exportPayload.getEpc(),
                                sensor.getId(), new Date(record.getTstamp()));
                    }
                    bw.append(separator).append("no data");
                }

                bw.flush();
            }

            bw.newLine();
            rowIndex++;
            // Extra flush every 2000 records bounds buffered data on large batches.
            if (rowIndex == 2000) {
                bw.flush();
                rowIndex = 0;
            }
        }
    }

    private OtClass getOtClass(List<MeasurementData> measurementList) {
        // The class definition is looked up from the first record alone, so the whole batch is
        // treated as one class.
        return ProcessOrbitrackLoader.getClassFromCache(measurementList.get(0).getCls());
    }

    /**
     * Returns the dynamic record sensors of the class that pass the given field filter
     * (all of them when the filter is empty).
     */
    private List<String> checkFilterList(Set<String> filters, OtClass otClass) {
        // The result keeps the class's sensor order. Filter entries that name no dynamic sensor of
        // the class are ignored.
        List<String> outputSensors = new ArrayList<String>();

        List<String> sensorList = otClass.getDynamicRecordSensorNames();
        logger.debug("dynamic data list: {}", sensorList);
        if (filters.isEmpty()) {
            outputSensors.addAll(sensorList);
        } else {
            for (String field : sensorList) {
                if (filters.contains(field)) {
                    outputSensors.add(field);
                }
            }
        }
        logger.debug("output list: {}", outputSensors);
        return outputSensors;
    }

    private int loadAllGauge(ExportDynamicDataPayload exportPayload, Set<String> filters) {
        // With all columns included, the gauge list is filled only once, so later batches report
        // zero new gauges and never trigger a rewrite.
        if (exportPayload.getKnownGaugeSize() != 0) {
            return 0;
        }

        exportPayload.addKnownGaugeAll(outputList);
        return exportPayload.getKnownGaugeSize();
    }

    /**
     * Returns how many gauges were added to the payload's known list by this call; `appendWrite`
     * uses that count to decide whether to rewrite the file.
     */
    private int findSingleGauge(List<MeasurementData> measurementList, ExportDynamicDataPayload exportPayload) {
        int newGaugeAmount = 0;

        Set<String> filters = exportPayload.getFieldFilter();
        // Without N/A columns, columns are discovered from the data in order of first appearance.
        // A gauge that never appears gets no column.
        if (!exportPayload.getIncludeNAColumn()) {
            for (MeasurementData data : measurementList) {
                // Once every output sensor is known, scanning further records cannot add anything.
                if (exportPayload.getKnownGaugeSize() == outputList.size()) {
                    // no need to check other gauge
                    break;
                }
                for (DDValue value : data.getValues()) {
                    String name = value.getFld();

                    if (!exportPayload.isKnownGauge(name)) {
                        // only gauges in the output list are added
                        if (outputList.contains(name)) {
                            exportPayload.addKnownGauge(name);
                            newGaugeAmount++;
                        }
                    }
                }
            }
        } else {
            newGaugeAmount = loadAllGauge(exportPayload, filters);
        }

        logger.debug("current known gauges: {}", exportPayload.getKnownGauge());

        return newGaugeAmount;
    }

    // -- internal usage methods
    private void prepareParentFolder(String fileName) {
        File targetFileParentFolder;
        // A bare file name has no parent part, so no folder is created for it.
        if (fileName.contains(File.separator)) {
            fileName = fileName.substring(0, fileName.lastIndexOf(File.separator));
            targetFileParentFolder = new File(fileName);
            targetFileParentFolder.mkdirs();
        }
    }

    private SimpleDateFormat initialDateFormater(String format, TimeZone timeZone) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        // A null time zone leaves the formatter on the JVM default zone.
        if (timeZone != null) {
            dateFormat.setTimeZone(timeZone);
        }
        return dateFormat;
    }

    private BufferedWriter getWriter(String fileName, boolean isAppend) throws FileNotFoundException {
        return getWriter(new File(fileName), isAppend);
    }

    /**
     * Wraps the stream in UTF-8. `isAppend` false truncates the target, true continues after the
     * existing content.
     */
    private BufferedWriter getWriter(File file, boolean isAppend) throws FileNotFoundException {
        BufferedWriter writer = null;
        try {
            FileOutputStream outputStream = new FileOutputStream(file, isAppend);
            writer = new BufferedWriter(new OutputStreamWriter(outputStream, UTF_8));
        } catch (UnsupportedEncodingException ignore) {
        }
        return writer;
    }

    private void closeWriter(BufferedWriter writer) {
        if (writer != null) {
            try {
                // The nested try makes `close` run even when `flush` throws; either failure is
                // logged, not rethrown.
                try {
                    writer.flush();
                } finally {
                    writer.close();
                }
            } catch (IOException e) {
                logger.error("", e);
            }
        }
    }

    @Override
    public void onExportEnd(ExportResult result) {
        // Resets every per-export field so the next export starts from `firstWrite` with default
        // column order.
        dateFormat = null;
        isEventFirst = true;
        isHideEvent = false;
        outputList = null;
        separator = null;
        logger.debug("single gauge writer handler clean up");
    }


}
