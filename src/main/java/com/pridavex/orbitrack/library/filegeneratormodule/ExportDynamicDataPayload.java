/*
 * Holds the parameters of one dynamic-data export request. The nested builder assembles them: it
 * rejects a missing device epc or destination path, clamps or drops negative numbers, and then
 * copies everything into the payload. Only the start timestamp and the append flag can change
 * after construction. The known-gauge list starts empty and is filled through the payload's own
 * methods, so it is mutable state shared by every holder of the payload. Event and time column
 * labels default to "Event" then "Time", and fields are separated by a comma.
 */
package com.pridavex.orbitrack.library.filegeneratormodule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;

public class ExportDynamicDataPayload {

	/**
	 * Keys for the two fixed columns whose header labels are stored in eventAndTimeLabel.
	 */
	public enum TimeEventColumn {
		EVENT,
		TIME
	}

	/**
	 * Not final, unlike most fields, because setTsStart can change it after the payload is built.
	 */
	private long tsStart;
	private final String epc;
	/**
	 * Null when the builder received no valid end time; toString then prints "none".
	 */
	private final Long tsEnd;
	private final int offset;
	/**
	 * Null when no limit was given or a negative one was passed to the builder.
	 */
	private final Integer limit;
	private final String filePath;
	/**
	 * Starts false and only setAppend changes it, since the builder has no setting for it.
	 */
	private boolean append;
	private final String dateFormat;
	private final TimeZone timezone;
	private final Set<String> fieldFilter;
	private final List<String> gaugeIdentifierField;
	/**
	 * Gauge names recorded so far; an ArrayList, so duplicates are kept and lookups scan the whole
	 * list.
	 */
	private final List<String> knownGauge;

	private final boolean includeNAColumn;
	private final boolean pagingByOffset;
	private final String separator;
	private final LinkedHashMap<TimeEventColumn, String> eventAndTimeLabel;

	private ExportDynamicDataPayload(ExportDynamicDataPayloadBuilder builder) {
		this.epc = builder.epc;
		this.filePath = builder.filePath;
		this.tsStart = builder.tsStart;
		this.tsEnd = builder.tsEnd;
		this.offset = builder.offset;
		this.limit = builder.limit;
		this.dateFormat = builder.dateFormat;
		this.gaugeIdentifierField = builder.gaugeIdentifierField;
		// Never taken from the builder: each payload starts with its own empty list.
		this.knownGauge = new ArrayList<>();
		// A missing filter becomes an empty set, so getFieldFilter never returns null.
		this.fieldFilter = builder.fieldFilter == null ? new HashSet<>() : builder.fieldFilter;
		this.eventAndTimeLabel = builder.eventAndTimeLabel;
		this.timezone = builder.timezone;
		this.includeNAColumn = builder.includeNAColumn;
		this.pagingByOffset = builder.pagingByOffset;
		this.separator = builder.separator;
	}

	@Override
	public String toString() {
		// Reports only the epc, the time range, the paging bounds and the filter; path, separator,
		// labels and formats are left out.
		return "Export data request: " +
			"epc=" + epc +
			" begin time=" + tsStart +
			" end time=" + (tsEnd == null
				? "none"
				: tsEnd) +
			" beginLimit=" + offset +
			" endLimit=" + limit +
			" filterd field(s):" + fieldFilter;
	}

	public long getTsStart() {
		return tsStart;
	}

	public void setTsStart(long tsStart) {
		this.tsStart = tsStart;
	}

	public Long getTsEnd() {
		return tsEnd;
	}

	public String getEpc() {
		return epc;
	}

	public String getFilePath() {
		return filePath;
	}

	public int getOffset() {
		return offset;
	}

	public Integer getLimit() {
		return limit;
	}

	public boolean isAppend() {
		return append;
	}

	public void setAppend(boolean append) {
		this.append = append;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public List<String> getGaugeIdentifierField() {
		return gaugeIdentifierField;
	}

	public List<String> getKnownGauge() {
		return knownGauge;
	}

	public boolean isKnownGauge(String gaugeName) {
		return knownGauge.contains(gaugeName);
	}

	/**
	 * Appends without a duplicate check, so adding the same name twice makes getKnownGaugeSize
	 * count it twice.
	 */
	public void addKnownGauge(String gaugeName) {
		knownGauge.add(gaugeName);
	}

	public void addKnownGaugeAll(Collection<String> gauges) {
		knownGauge.addAll(gauges);
	}

	public int getKnownGaugeSize() {
		return knownGauge.size();
	}

	/**
	 * The map is the builder's own instance rather than a copy, and it is returned as is.
	 */
	public LinkedHashMap<TimeEventColumn, String> getEventAndTimeLabel() {
		return this.eventAndTimeLabel;
	}

	public Set<String> getFieldFilter() {
		return fieldFilter;
	}

	public TimeZone getTimezone() {
		return timezone;
	}

	public boolean getIncludeNAColumn() {
		return includeNAColumn;
	}

	public boolean isPagingByOffset() {
		return pagingByOffset;
	}

	public String getSeparator() {
		return separator;
	}

	/**
	 * Collects the optional settings on top of the four constructor arguments. Each setter returns
	 * the builder so calls can be chained, and building may happen at any point.
	 */
	public static class ExportDynamicDataPayloadBuilder {

		private static final String DEFAULT_DATE_FORMAT = "dd/MM/yyyy HH:mm:ss";
		private final String epc;
		private final String filePath;
		private long tsStart;
		private Long tsEnd;
		private int offset;
		private final Integer limit;
		private String dateFormat;
		private TimeZone timezone;
		private boolean pagingByOffset;
		private LinkedHashMap<TimeEventColumn, String> eventAndTimeLabel;
		private Set<String> fieldFilter;
		private List<String> gaugeIdentifierField;
		private boolean includeNAColumn;
		private String separator;

		/**
		 * Throws IllegalArgumentException for a null epc or path. A null or negative start becomes
		 * 0, so -5 gives 0. A negative limit becomes null, while null stays null.
		 */
		public ExportDynamicDataPayloadBuilder(String epc, String filePath, Long tsStart, Integer limit) {
			if (epc == null) {
				throw new IllegalArgumentException("device epc can not be null");
			}
			if (filePath == null) {
				throw new IllegalArgumentException("export destination can not be null");
			}
			this.epc = epc;
			this.filePath = filePath;
			this.tsStart = tsStart != null && tsStart >= 0
				? tsStart
				: 0;
			this.limit = limit != null && limit < 0
				? null
				: limit;
			this.dateFormat = DEFAULT_DATE_FORMAT;
			this.eventAndTimeLabel = new LinkedHashMap<>();
			this.eventAndTimeLabel.put(TimeEventColumn.EVENT, "Event");
			this.eventAndTimeLabel.put(TimeEventColumn.TIME, "Time");
			this.separator = ",";
		}

		/**
		 * A null or negative value is ignored rather than clearing an earlier end, so
		 * setTsEnd(100L) followed by setTsEnd(-1L) keeps 100.
		 */
		public ExportDynamicDataPayloadBuilder setTsEnd(Long tsEnd) {
			if (tsEnd != null && tsEnd >= 0) {
				this.tsEnd = tsEnd;
			}
			return this;
		}

		/**
		 * Unlike setTsEnd, an invalid value resets the offset to 0 instead of keeping the previous
		 * value.
		 */
		public ExportDynamicDataPayloadBuilder setBeginLimit(Integer beginLimit) {
			this.offset = beginLimit != null && beginLimit >= 0
				? beginLimit
				: 0;
			return this;
		}

		/**
		 * No check is made, so null is stored and replaces the default pattern.
		 */
		public ExportDynamicDataPayloadBuilder setDateFormat(String dateFormat) {
			this.dateFormat = dateFormat;
			return this;
		}

		public ExportDynamicDataPayloadBuilder setTimeZone(TimeZone timezone) {
			this.timezone = timezone;
			return this;
		}

		public ExportDynamicDataPayloadBuilder setPagingByOffset(boolean pagingByOffset) {
			this.pagingByOffset = pagingByOffset;
			return this;
		}

		/**
		 * Throws NullPointerException on null. A map lacking either key is ignored and the current
		 * labels stay; otherwise its entries replace them, in the map's own iteration order.
		 */
		public ExportDynamicDataPayloadBuilder setEventAndTimeField(LinkedHashMap<TimeEventColumn, String> eventAndTimeField) {
			Objects.requireNonNull(eventAndTimeField);
			if (eventAndTimeField.containsKey(TimeEventColumn.EVENT) && eventAndTimeField.containsKey(TimeEventColumn.TIME)) {
				this.eventAndTimeLabel.clear();
				this.eventAndTimeLabel.putAll(eventAndTimeField);
			}
			return this;
		}

		public ExportDynamicDataPayloadBuilder setFieldFilter(Set<String> fieldFilter) {
			this.fieldFilter = fieldFilter;
			return this;
		}

		public ExportDynamicDataPayloadBuilder setGaugeIdentifierField(List<String> gaugeIdentifierField) {
			this.gaugeIdentifierField = gaugeIdentifierField;
			return this;
		}

		public ExportDynamicDataPayloadBuilder setSeparator(String separator) {
			this.separator = separator;
			return this;
		}

		public ExportDynamicDataPayloadBuilder setIncludeNAColumn(boolean includeNAColumn) {
			this.includeNAColumn = includeNAColumn;
			return this;
		}

		public ExportDynamicDataPayload buildGetDynamicDataPayload() {
			return new ExportDynamicDataPayload(this);
		}
	}
}
