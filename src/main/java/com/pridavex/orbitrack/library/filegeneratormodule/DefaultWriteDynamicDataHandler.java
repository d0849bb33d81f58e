/*
 * Writes measurement records to a delimited CSV file, either overwriting it with fresh header
 * lines or appending rows to an existing file. In single-gauge mode each column is a class sensor;
 * in multiple-gauge mode each gauge identifier found in the data gets a pressure column and a
 * temperature column. The payload's known-gauge list is shared state across calls: the find
 * methods add newly seen gauges to its end, rewriteData widens every existing line for those
 * additions, and the row writers then emit one value or "no data" per known gauge, in that list's
 * order. Pressure and temperature units and formats live in instance fields, which are filled
 * while a fresh multiple-gauge header is written.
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultWriteDynamicDataHandler extends AbstractWriteDynamicDataHandler {

	private static Logger logger = LoggerFactory.getLogger(DefaultWriteDynamicDataHandler.class);

	/**
	 * Rebuilt from the payload's pattern and timezone at the start of every writeDefaultCsv call,
	 * then used by both row writers; a SimpleDateFormat is not thread-safe, so one instance serves
	 * one write at a time.
	 */
	private SimpleDateFormat dateFormat;

	/**
	 * Matched against ClassSensor labels to find the pressure and temperature sensors whose unit
	 * and format apply to every gauge in multiple-gauge mode; the unit and format fields keep
	 * their values between calls on this instance.
	 */
	private String p_label = "Pressure";
	private String p_unit;
	private String p_format;
	private String t_label = "Temperature";
	private String t_unit;
	private String t_format;

	private final String charSet = "UTF-8";

	public DefaultWriteDynamicDataHandler(FileGeneratorModule module) {
		super(module);
	}

	@Override
	protected boolean writeCsv(List<MeasurementData> data, ExportDynamicDataPayload payload) {
		// Only an IOException is turned into a false result; other exceptions reach the caller.
		try {
			return writeDefaultCsv(data, payload);
		} catch (IOException e) {
			logger.error("IO exception when generating CSV file", e);
			return false;
		}
	}

	@Override
	public void onExportEnd(ExportResult exportResult) {
		return;
	}

	private boolean writeDefaultCsv(List<MeasurementData> data, ExportDynamicDataPayload payload) throws IOException {
		// An empty batch leaves any existing file untouched and counts as success.
		if (data.size() == 0) {
			return true;
		}

		String filePath = payload.getFilePath();
		this.prepareParentFolder(filePath);
		this.dateFormat = this.initialDateFormater(payload.getDateFormat(), payload.getTimezone());

		int rowSize = 0;
		// The class of the first record stands for the whole batch, so the sensor list and the
		// header come from it alone.
		OtClass cls = ProcessOrbitrackLoader.getClassFromCache(data.get(0).getCls().intValue());
		List<String> fields = cls.getDynamicRecordSensorNames();
		
		List<String> knownGaugeIdentifierField = payload.getGaugeIdentifierField();

		// The order of the event/time label map sets the column order: if its first entry is
		// EVENT, rows start with the record id and then the timestamp, otherwise the reverse; the
		// second entry's label is read only when a fresh header is written.
		Iterator<Map.Entry<ExportDynamicDataPayload.TimeEventColumn, String>> eventAndTimeIterator = payload
				.getEventAndTimeLabel().entrySet().iterator();
		Map.Entry<ExportDynamicDataPayload.TimeEventColumn, String> entry = eventAndTimeIterator.next();
		boolean isEvent = (entry.getKey().equals(ExportDynamicDataPayload.TimeEventColumn.EVENT));
		String sep = payload.getSeparator();

		if (payload.isAppend()) {
			// A non-null identifier-field list selects multiple-gauge mode.
			boolean isMultipleGauge = (knownGaugeIdentifierField != null);
			if (isMultipleGauge) {
				// New gauges are appended to the known list; a positive count means the file on
				// disk needs that many more gauges' columns (two each in multiple-gauge mode)
				// before rows for them are added.
				rowSize = this.findMultipleGauge(data, payload);
			} else {
				rowSize = this.findSingleGauge(data, payload, cls);
			}
			if (rowSize > 0) {
				this.rewriteData(rowSize, payload, cls, isMultipleGauge);
			}
			
			FileOutputStream fos = null;
			BufferedWriter bw = null;
			try {
				// Opened for append only after rewriteData has replaced the file, so the new rows
				// land after the widened lines.
				fos = new FileOutputStream(filePath, true);
				bw = new BufferedWriter(new OutputStreamWriter(fos, charSet));
				if (isMultipleGauge) {
					this.writeMultipleGaugeData(bw, data, payload, isEvent);
				} else {
					this.writeSingleGaugeData(bw, data, payload, cls, isEvent);
				}
			} finally {
				closeFos(fos, bw);
			}
			return true;
		} else {
			boolean isMultipleGauge = (knownGaugeIdentifierField != null);
			FileOutputStream fos = null;
			BufferedWriter bw = null;
			try {
				// Truncates any earlier file; the first header line starts with the two event/time
				// labels.
				fos = new FileOutputStream(filePath, false);
				bw = new BufferedWriter(new OutputStreamWriter(fos, charSet));
				bw.append(entry.getValue()).append(sep).append(eventAndTimeIterator.next().getValue());
				if (isMultipleGauge) {
					// Scans the class sensors for the Pressure- and Temperature-labelled ones; the
					// loop ends early once all four unit and format values are non-empty.
					for (String shortName : fields) {
						ClassSensor klFld = cls.getSensor(shortName);
						if (p_label.equals(klFld.getLabel())) {
							this.p_unit = klFld.getDat().getUni();
							this.p_format = klFld.getDat().getFmt();
						} else if (t_label.equals(klFld.getLabel())) {
							this.t_unit = klFld.getDat().getUni();
							this.t_format = klFld.getDat().getFmt();
						}
						if (p_unit != null && !p_unit.isEmpty() && p_format != null && !p_format.isEmpty()
								&& t_unit != null && !t_unit.isEmpty() && t_format != null && !t_format.isEmpty()) {
							break;
						}
					}

					// When no gauge identifier is found, the method returns with only the
					// event/time labels written.
					rowSize = this.findMultipleGauge(data, payload);

					if (rowSize == 0) {
						return true;
					}

					for (String ps : payload.getKnownGauge()) {
						bw.append(sep).append(ps).append(" P").append(sep).append(ps).append(" T");
					}
					bw.newLine();
					// The second header line mirrors the first, with "#" over the record id column
					// and the date pattern over the timestamp column.
					if (isEvent) {
						bw.append("#").append(sep).append(payload.getDateFormat());
					} else {
						bw.append(payload.getDateFormat()).append(sep).append("#");
					}
					// One P/T unit pair is written for each gauge found in this batch.
					for (int i = 0; i < rowSize; i++) {
						bw.append(sep).append(this.convertUnit(p_label, p_unit)).append(sep)
								.append(this.convertUnit(t_label, t_unit));
					}
					bw.newLine();
					this.writeMultipleGaugeData(bw, data, payload, isEvent);
				} else {

					// Collects the sensors to export into the known list; when none are found,
					// nothing beyond the label line is written.
					int foundSize = this.findSingleGauge(data, payload, cls);
					// The first page keeps the class order; later pages append new gauges after it.
					List<String> inClassOrder = new ArrayList<>(fields);
					// Example: fields [A,B,C] and known [C,A] give [A,C], which also drops any
					// known name the class does not have.
					inClassOrder.retainAll(payload.getKnownGauge());
					payload.getKnownGauge().clear();
					payload.getKnownGauge().addAll(inClassOrder);
					if (foundSize != 0) {
						for (String shortName : fields) {
							if (payload.getKnownGauge().contains(shortName)) {
								ClassSensor klFld = cls.getSensor(shortName);
								// Header cells take the form "<epc> <short label>".
								bw.append(sep).append(payload.getEpc()).append(" ").append(klFld.getShortlabel());

							}
						}
						bw.newLine();

						if (isEvent) {
							bw.append("#").append(sep).append(payload.getDateFormat());
						} else {
							bw.append(payload.getDateFormat()).append(sep).append("#");
						}

						for (String shortName : fields) {
							if (payload.getKnownGauge().contains(shortName)) {
								ClassSensor klFld = cls.getSensor(shortName);
								bw.append(sep).append(this.convertUnit(klFld.getLabel(), klFld.getDat().getUni()));
							}
						}
						bw.newLine();
						this.writeSingleGaugeData(bw, data, payload, cls, isEvent);
					} else {
						return true;
					}
				}
			} finally {
				closeFos(fos, bw);
			}
		}
		return true;
	}

	/**
	 * Example: with "/" as separator, "exports/dev/out.csv" creates "exports/dev", while a bare
	 * file name creates nothing; the result of mkdirs is not checked, so a failure shows only when
	 * the file is opened.
	 */
	private void prepareParentFolder(String filePath) {
		String parentFolder = null;
		if (filePath.contains(File.separator)) {
			parentFolder = filePath.substring(0, filePath.lastIndexOf(File.separator));
		}
		if (parentFolder != null) {
			File parentFolderRef = new File(parentFolder);
			parentFolderRef.mkdirs();
		}
	}

	/**
	 * A null timezone leaves the formatter on the JVM default zone.
	 */
	private SimpleDateFormat initialDateFormater(String format, TimeZone tmz) {
		SimpleDateFormat dateForm = new SimpleDateFormat(format);
		if (tmz != null) {
			dateForm.setTimeZone(tmz);
		}
		return dateForm;
	}

	/**
	 * Closing the writer also closes the wrapped stream, so fos is closed directly only when no
	 * writer was built, and a null fos means nothing was opened; close failures are logged rather
	 * than thrown.
	 */
	private void closeFos(FileOutputStream fos, BufferedWriter bw) {
		if (fos != null) {
			try {
				if (bw != null) {
					try {
						bw.flush();
					} finally {
						bw.close();
					}
				} else {
					fos.close();
				}
			} catch (IOException e) {
				logger.error("", e);
			}
		}
	}

	private void rewriteData(int rowSize, ExportDynamicDataPayload payload, OtClass cls, boolean isMultipleGauge)
			throws IOException {
		String filePath = payload.getFilePath();
		String sep = payload.getSeparator();

		FileInputStream fis = null;
		FileOutputStream fos = null;
		BufferedReader br = null;
		BufferedWriter bw = null;
		File tmpFile = null;
		boolean rewritten = false;

		try {
			fis = new FileInputStream(filePath);
			br = new BufferedReader(new InputStreamReader(fis, charSet));
			tmpFile = new File(filePath + System.currentTimeMillis());

			fos = new FileOutputStream(tmpFile);
			bw = new BufferedWriter(new OutputStreamWriter(fos, charSet));

			String line;

			int currentLNum = 0;
			// The new gauges are the last rowSize known entries, because the find methods append
			// there; for example, known [A,B,C,D] with rowSize 2 gives [C,D].
			List<String> gaugeList = payload.getKnownGauge().subList(payload.getKnownGauge().size() - rowSize,
					payload.getKnownGauge().size());
			while ((line = br.readLine()) != null) {
				// A newline goes before every line except the first, then once after the last, so
				// the file ends with a line break ready for appended rows.
				if (currentLNum > 0) {
					bw.newLine();
					// The writer is flushed every 2000 lines; the counter restarts at 2 rather
					// than 0, so later data lines still get "no data" and are not treated as
					// header lines.
					if (currentLNum == 2000) {
						bw.flush();
						currentLNum = 2;
					}
				}
				bw.append(line);
				if (!isMultipleGauge) {
					this.appendEndOfLineNoDataOnSimpleGauge(bw, currentLNum, gaugeList, payload.getEpc(), cls, sep);
				} else {
					this.appendEndOfLineNoDataOnMultipleGauge(bw, currentLNum, gaugeList, sep);
				}
				currentLNum++;
			}
			if (currentLNum > 0) {
				bw.newLine();
			}
			bw.flush();
			rewritten = true;

		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					logger.error("", e);
				}
				closeFos(fos, bw);
			}
			// Only a completed copy replaces the original; the results of delete and renameTo are
			// not checked.
			if (tmpFile != null && rewritten) {
				File file = new File(filePath);
				file.delete();
				tmpFile.renameTo(file);
			} else if (tmpFile != null) {
				tmpFile.delete();
			}
		}

	}

	/**
	 * Walks the new gauges in known order, which keeps the added columns aligned with the row writer.
	 */
	private void appendEndOfLineNoDataOnSimpleGauge(BufferedWriter bw, int currentLNum, List<String> gaugeList,
			String epcId, OtClass cls, String sep) throws IOException {
		for (String shortName : gaugeList) {
			ClassSensor klFld = cls.getSensor(shortName);
			switch (currentLNum) {
			case 0:
				bw.append(sep).append(epcId).append(" ").append(klFld.getShortlabel());
				break;
			case 1:
				bw.append(sep).append(this.convertUnit(klFld.getLabel(), klFld.getDat().getUni()));
				break;
			default:
				bw.append(sep).append("no data");
				break;
			}
		}
	}

	private void appendEndOfLineNoDataOnMultipleGauge(BufferedWriter bw, int currentLNum, List<String> gaugeList,
			String sep) throws IOException {
		// Each gauge adds two columns, P then T, matching writeMultipleGaugeData; the units come
		// from the p_ and t_ fields set when a fresh header was written.
		for (String shortName : gaugeList) {
			switch (currentLNum) {
			case 0:
				bw.append(sep).append(shortName).append(" P").append(sep).append(shortName).append(" T");
				break;
			case 1:
				bw.append(sep).append(this.convertUnit(p_label, p_unit)).append(sep)
						.append(this.convertUnit(t_label, t_unit));
				break;
			default:
				bw.append(sep).append("no data").append(sep).append("no data");
				break;
			}
		}
	}

	/**
	 * Writes one line per record: the id and timestamp in the chosen order, then one column per
	 * known gauge. Only the first value whose field equals the sensor id is written. Strings go
	 * through convertStringValue; anything else is parsed as a double and formatted with the
	 * sensor's format under Locale.UK, so the decimal mark is a dot (for example, "%.2f" turns
	 * 3.14159 into "3.14"). A gauge with no value gets "no data".
	 */
	private void writeSingleGaugeData(BufferedWriter bw, List<MeasurementData> data,
			ExportDynamicDataPayload payload, OtClass cls, boolean isEvent) throws IOException {
		String sep = payload.getSeparator();

		boolean isFirstField = true;
		int currentLNum = 0;
		for (MeasurementData each : data) {

			if (isEvent) {
				bw.append(String.valueOf(each.getDid())).append(sep).append(dateFormat.format(each.getTstamp()));
			} else {
				bw.append(dateFormat.format(each.getTstamp())).append(sep).append(String.valueOf(each.getDid()));
			}
			for (String shortName : payload.getKnownGauge()) {
				ClassSensor klFld = cls.getSensor(shortName);
				isFirstField = true;
				for (DDValue ddValue : each.getValues()) {
					if (isFirstField && klFld.getId().equals(ddValue.getFld())) {
						isFirstField = false;
						if (ddValue.getValue() instanceof String) {
							bw.append(sep)
									.append(this.convertStringValue(klFld.getLabel(),
											String.valueOf(ddValue.getValue())));
						} else {
							double val = Double.valueOf(ddValue.getValue().toString());
							bw.append(sep).append(
									String.format(Locale.UK, convertFormat(klFld.getLabel(), klFld.getDat().getFmt()),
											this.convertFloatValue(klFld.getLabel(), val)));
						}
					}
				}
				if (isFirstField) {
					// NO DATA TO WRITE
					if (payload.getEpc() != null && klFld.getId() != null && each.getTstamp() != null) {
						logger.trace("No data for device {}, sensor {}, time {}", payload.getEpc(), klFld.getId(),
								new Date(each.getTstamp()));
					}
					bw.append(sep).append("no data");
				}
				bw.flush();
			}
			bw.newLine();
			currentLNum++;
			if (currentLNum == 2000) {
				bw.flush();
				currentLNum = 0;
			}
		}
	}

	/**
	 * For each known gauge, finds the value equal to its identifier and strips "_ID" from that
	 * value's field name to get a prefix; for example, field "G2_ID" holding "ABC" leads to
	 * "G2_PRESSURE" and "G2_TEMPERATURE". A gauge missing from the record gets two "no data"
	 * cells, while a present gauge whose pressure or temperature field is absent gets no cell for
	 * that field.
	 */
	private void writeMultipleGaugeData(BufferedWriter bw, List<MeasurementData> data,
			ExportDynamicDataPayload payload, boolean isEvent) throws IOException {
		int currentLNum = 0;
		String sep = payload.getSeparator();

		for (Iterator<MeasurementData> i = data.iterator(); i.hasNext();) {
			MeasurementData each = i.next();
			if (isEvent) {
				bw.append(String.valueOf(each.getDid())).append(sep).append(dateFormat.format(each.getTstamp()));
			} else {
				bw.append(dateFormat.format(each.getTstamp())).append(sep).append(String.valueOf(each.getDid()));
			}
			for (String shortName : payload.getKnownGauge()) {
				String fldId = null;
				for (DDValue ddValue : each.getValues()) {
					if (shortName.equals(ddValue.getValue().toString())) {
						fldId = ddValue.getFld().replaceAll("_ID", "");
						break;
					}
				}

				if (fldId != null) {
					String p = fldId + "_PRESSURE";
					String t = fldId + "_TEMPERATURE";

					for (DDValue ddValue : each.getValues()) {
						if (p.equals(ddValue.getFld())) {
							double val = Double.valueOf(ddValue.getValue().toString());
							bw.append(sep)
									.append(String.format(Locale.UK, convertFormat(p_label, p_format),
											this.convertFloatValue(p_label, val)));
							break;
						}
					}
					for (DDValue ddValue : each.getValues()) {
						if (t.equals(ddValue.getFld())) {
							double val = Double.valueOf(ddValue.getValue().toString());
							bw.append(sep)
									.append(String.format(Locale.UK, convertFormat(t_label, t_format),
											this.convertFloatValue(t_label, val)));
							break;
						}
					}

				} else {
					// NO DATA TO WRITE
					logger.trace("No data for device {}, sensor {}, time {}", payload.getEpc(), shortName,
							new Date(each.getTstamp()));
					bw.append(sep).append("no data").append(sep).append("no data");
				}
			}
			bw.newLine();
			currentLNum++;
			if (currentLNum == 2000) {
				bw.flush();
				currentLNum = 0;
			}
		}
	}

	/**
	 * Adds each non-"0" identifier-field value that is not yet known to the known list, in the
	 * order met, and returns how many were added; for example, known [A] and a record holding A, B
	 * and 0 add B and return 1.
	 */
	private int findMultipleGauge(List<MeasurementData> data, ExportDynamicDataPayload payload) {
		List<String> knownGaugeIdentifierField = payload.getGaugeIdentifierField();
		int rowSize = 0;
		for (MeasurementData each : data) {
			for (DDValue ddValue : each.getValues()) {
				if (!ddValue.getValue().toString().equals("0")) {
					if (knownGaugeIdentifierField.contains(ddValue.getFld())
							&& !payload.getKnownGauge().contains(ddValue.getValue().toString())) {
						payload.getKnownGauge().add(ddValue.getValue().toString());
						rowSize++;
					}
				}
			}
		}
		return rowSize;
	}

	/**
	 * Adds sensor names to the known list and returns how many were added. The target is the
	 * filter's size, or all class sensors if the filter is empty; once the known list reaches it,
	 * the search stops. With includeNAColumn, every filtered sensor is added whether or not the
	 * data has a value; otherwise a sensor is added only when some record has a value whose field
	 * equals its name.
	 */
	private int findSingleGauge(List<MeasurementData> data, ExportDynamicDataPayload payload, OtClass cls) {
		List<String> fields = cls.getDynamicRecordSensorNames();
		int rowSize = 0;
		int filterSize = 0;
		if (payload.getFieldFilter().isEmpty()) {
			filterSize = fields.size();
		} else {
			filterSize = payload.getFieldFilter().size();
		}

		int knownGauge = payload.getKnownGauge().size();
		if (payload.getIncludeNAColumn()) {
			if (knownGauge + rowSize == filterSize) {
				return rowSize;
			}
			for (String shortName : fields) {
				if ((payload.getFieldFilter().isEmpty() || payload.getFieldFilter().contains(shortName))
						&& !payload.getKnownGauge().contains(shortName)) {
					payload.getKnownGauge().add(shortName);
					rowSize++;
				}
			}
			return rowSize;
		}

		for (MeasurementData each : data) {
			if (knownGauge + rowSize == filterSize) {
				return rowSize;
			}
			for (String shortName : fields) {
				if (payload.getFieldFilter().isEmpty() || payload.getFieldFilter().contains(shortName)) {
					for (DDValue ddValue : each.getValues()) {
						if (shortName.equals(ddValue.getFld())) {
							if (!payload.getKnownGauge().contains(shortName)) {
								payload.getKnownGauge().add(shortName);
								rowSize++;
							}
						}
					}
				}
			}
		}

		return rowSize;
	}

	/**
	 * These hooks return their input unchanged; they are protected so a subclass can adjust units,
	 * numbers, strings and formats per sensor label, and every header and row writer here goes
	 * through them.
	 */
	protected String convertUnit(String label, String unit) {
		return unit;
	}
	protected double convertFloatValue(String label, double value) {
		return value;
	}

	protected String convertStringValue(String label, String unit) {
		return unit;
	}
	
	protected String convertFormat(String label, String format) {
		return format;
	}
}
