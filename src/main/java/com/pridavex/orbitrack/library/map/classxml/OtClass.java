/*
 * Holds the fixed description of one device class: its identity, memory length, named sensors and
 * fields, and the ordered sensor names that make up dynamic records and static messages. The
 * constructor copies every map and list it receives, and each collection getter returns a fresh
 * copy, so callers cannot change the stored state. At construction it derives indexMax, the number
 * of dynamic records that fit in memoryLen, from the data sizes of the dynamic-record sensors
 * looked up in the sensor map.
 */
package com.pridavex.orbitrack.library.map.classxml;

import com.pridavex.orbitrack.api.orbiedge.business.class_orbitrack.ClassField;
import com.pridavex.orbitrack.api.orbiedge.business.class_orbitrack.ClassSensor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class OtClass {

	private final int _id;
	private final int version;
	private final String _description;
	private final String _label;
	private final int memoryLen;

	/**
	 * Insertion-ordered and keyed by sensor name; calculateMaxIndex resolves dynamic-record sensor
	 * names against this map to read their data sizes.
	 */
	private final LinkedHashMap<String, ClassSensor> sensors;
	private final LinkedHashMap<String, ClassField> fields;
	private final List<String> dynamicRecordSensors;
	private final List<String> staticMessageSensors;

	private final int indexMax;
	
	public OtClass(int classId, int version, String description, String label, int memoryLen, LinkedHashMap<String, ClassSensor> sensors, LinkedHashMap<String, ClassField> fields, List<String> dynamicRecordSensors, List<String> staticMessageSensors) {
		_id = classId;
		this.version = version;
		_description = description;
		_label = label;
		this.memoryLen = memoryLen;
		this.sensors = new LinkedHashMap<>(sensors);
		this.fields = new LinkedHashMap<>(fields);
		this.dynamicRecordSensors = new ArrayList<>(dynamicRecordSensors);
		this.staticMessageSensors = new ArrayList<>(staticMessageSensors);
		
		// Must run after sensors and dynamicRecordSensors are assigned, because the calculation
		// reads both fields.
		this.indexMax = calculateMaxIndex(memoryLen);
	}
	
	// Each dynamic record holds a 4-byte header plus the data of every dynamic sensor; -1 if a size is unknown
	private int calculateMaxIndex(int iNdLength) {
		// Worked example: memoryLen 1000 with dynamic sensors of sizes 4 and 4 gives recordLen 12
		// and 1000 / 12 = 83 records; integer division drops the remainder.
		int recordLen = 4;
		int size;
		for(String s : dynamicRecordSensors) {
			size = sensors.get(s).getDataSize();
			if(size < 0) return -1;
			recordLen += size;
		}
		// recordLen starts at 4, so the divisor is never zero; with no dynamic sensors the result
		// is memoryLen / 4.
		return memoryLen / recordLen;
	}
	
	public int get_id() {
		return _id;
	}

	public int getVersion() {
		return version;
	}

	public String get_label() {
		return _label;
	}

	public String get_description() {
		return _description;
	}

	public int getMemoryLen() {
		return memoryLen;
	}

	public int getIndexMax() {
		return indexMax;
	}

	public List<ClassSensor> getSensors() {
		return new ArrayList<>(sensors.values());
	}

	public ClassSensor getSensor(String name) {
		return sensors.get(name);
	}

	public List<ClassField> getFields() {
		return new ArrayList<>(fields.values());
	}
	
	public ClassField getField(String name) {
		return fields.get(name);
	}
	
	public List<String> getDynamicRecordSensorNames() {
		return new ArrayList<>(dynamicRecordSensors);
	}
	
	public List<String> getStaticMessageSensorNames() {
		return new ArrayList<>(staticMessageSensors);
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Class Id: ").append(_id).append("; Label: ").append(_label).append("; Description: ").append(_description);
		sb.append("\nFields: [");
		for(ClassField f : fields.values()) {
			sb.append(f.toString()).append("; ");
		}
		sb.append("]\nSensors: [");
		for(ClassSensor s : sensors.values()) {
			sb.append(s.toString()).append("; ");
		}
		sb.append("]");
		return sb.toString();
	}
}
