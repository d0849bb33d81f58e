/*
 * Holds one ILIS message from an equipment: id, class, nickname, rssi, timestamp and equipment id
 * are fixed by the constructor. Type, battery, miss, alarm, firmware, status, last event and an
 * optional IlisRecord are filled through setters. Sensors and fields are collected in two IlisData
 * lists through addSensor and addField and looked up by description. toString renders all of this
 * on one bracketed line, log() prefixes it with sender and recipient, and processMe returns null.
 */
package com.pridavex.orbitrack.api.orbiedge.notification;

import com.pridavex.orbitrack.api.orbiedge.Manager;
import com.pridavex.orbitrack.api.orbiedge.business.ilis.IlisData;
import com.pridavex.orbitrack.api.orbiedge.business.ilis.IlisRecord;
import com.pridavex.orbitrack.api.thread.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * ILIS notification (i.e. message from equipment)
 */
public class IlisNotification extends IlisAbstractNotification {

	/**
	 * rssi and timestamp are final and have no setters, so only the constructor sets them.
	 */
	private final byte rssi;
	private final long timestamp;

	/** type: TYPE_N or TYPE_I						*/
	private MessageType _type;

	/** battery percentage							*/
	private int _battery;

	/** expected transmission number					*/
	private int _miss;

	/** alarm percentage							*/
	private int _alarm;

	/** firmware day   								*/
	private int _firmware;

	/** equipment's status 							*/
	private int _status;

	/** sensor list 								*/
	private List<IlisData<?>> _sensorList = new ArrayList<>();

	/** field list 									*/
	private List<IlisData<?>> _fieldList = new ArrayList<>();

	/** record if message stores one 				*/
	private IlisRecord _record;

	/** last_event (table_id) 							*/
	private int last_event;

	/*************************************************************************/
	/**
	 * ILIS notification constructor
	 */
	public IlisNotification(String id, int classID, String nickname, byte rssi, long timestamp, int eqtId ) {
		// The id, class id, nickname and equipment id are stored by the base classes; only rssi
		// and timestamp are kept here.
		super(id, classID, nickname, eqtId);
		this.rssi = rssi;
		this.timestamp = timestamp;
	}

	/*************************************************************************/
	public int getBattery() {
		return _battery;
	}

	/*************************************************************************/
	public int getAlarm() {
		return _alarm;
	}

	/*************************************************************************/
	public void setAlarm(int alarm) {
		_alarm = alarm;
	}

	/*************************************************************************/
	public void setBattery(int battery) {
		_battery = battery;
	}

	/*************************************************************************/
	public int getFirmware() {
		return _firmware;
	}

	/*************************************************************************/
	public void setFirmware(int firmware) {
		_firmware = firmware;
	}

	/*************************************************************************/
	public int getMiss() {
		return _miss;
	}

	/*************************************************************************/
	public void setMiss(int miss) {
		_miss = miss;
	}

	/*************************************************************************/
	public int getStatus() {
		return _status;
	}

	/*************************************************************************/
	public void setStatus(int status) {
		_status = status;
	}

	/*************************************************************************/
	public MessageType getType() {
		return _type;
	}

	/*************************************************************************/
	public void setType(MessageType type) {
		_type = type;
	}

	/*************************************************************************/
	public List<IlisData<?>> getSensorList() {
		// Returns the list object itself, so items a caller adds here skip the null check in
		// addSensor.
		return _sensorList;
	}

	/*************************************************************************/
	/**
	 * add sensor to list
	 * @param sensor : sensor to add
	 */
	public void addSensor(IlisData<?> sensor) {
		// Null sensors are dropped silently; duplicates are kept, in insertion order.
		if (sensor != null) _sensorList.add(sensor);
	}

	/*************************************************************************/
	/**
	 * get sensor
	 * @param desc : sensor description to find
	 * @return sensor with same description from list or null if not found
	 */
	public IlisData<?> getSensor(String desc) {
		IlisData<?> sensor = null;
		for (IlisData<?> item : _sensorList) {
			// Scans in insertion order and returns the first match, so a later sensor with the
			// same description is never returned by this lookup.
			if (item.getDescription().equals(desc))
				return item;
		}
		// Still null here, so a description with no match yields null.
		return sensor;
	}

	/*************************************************************************/
	public List<IlisData<?>> getFieldList() {
		// Returns the list itself, as getSensorList does, so items added by a caller bypass
		// addField.
		return _fieldList;
	}

	/*************************************************************************/
	/**
	 * add field to list
	 * @param field : field to add
	 */
	public void addField(IlisData<?> field) {
		// Null fields are dropped; duplicates are kept in insertion order.
		if (field != null) _fieldList.add(field);
	}

	/*************************************************************************/
	/**
	 * get field
	 * @param desc : field description to find
	 * @return field with same description from list or null if not found
	 */
	public IlisData<?> getField(String desc) {
		IlisData<?> field = null;
		for (IlisData<?> item : _fieldList) {
			// First match in insertion order wins; if nothing matches, the method returns null.
			if (item.getDescription().equals(desc))
				return item;
		}
		return field;
	}

	/*************************************************************************/
	public IlisRecord getRecord() {
		return _record;
	}

	/*************************************************************************/
	public void setRecord(IlisRecord record) {
		_record = record;
	}

	/*************************************************************************/
	public String log() {
		String log = "-NOTIFICATION- ";
		// The type label and "code: <empty>" are fixed text because this class has no status code.
		log += super.getSender() + "->" + super.getRecipient() + " type: " + "ILIS_NOTIFICATION, code: <empty>" + ", ilis: " + this.toString();
		return log;
	}

	/*************************************************************************/
	/**
	 * to string method for result ilis, with record if any
	 */
	public String toString() {

		StringBuilder stringBuilder = new StringBuilder();
		// An index loop writes the first item without a leading comma, so fields A, B and C come
		// out as "; Fields: A,B,C".
		int iterator;
		int sensor_length = _sensorList.size();
		int field_length = _fieldList.size();

		stringBuilder.append("[id: ");
		stringBuilder.append(super.getId());
		stringBuilder.append("; ClassId: ");
		stringBuilder.append(super.getClassID());
		stringBuilder.append("; Nickname: ");
		stringBuilder.append(super.getNickname());
		stringBuilder.append("; type: ");
		// A type never set prints as "null"; the numeric values print their int default 0 when
		// unset.
		stringBuilder.append(_type);
		stringBuilder.append("; EquipmentId: ");
		stringBuilder.append(getEqtId());
		stringBuilder.append("; miss: ");
		stringBuilder.append(_miss);
		stringBuilder.append("; battery: ");
		stringBuilder.append(_battery);
		stringBuilder.append("; alarm: ");
		stringBuilder.append(_alarm);
		stringBuilder.append("; firmware: ");
		stringBuilder.append(_firmware);
		stringBuilder.append("; status: ");
		stringBuilder.append(_status);
		// The Fields and Sensors sections are left out entirely when their list is empty.
		if (field_length != 0) {
			stringBuilder.append("; Fields: ");
			stringBuilder.append(_fieldList.get(0).toString());
			for (iterator = 1; iterator < field_length; iterator++) {
				stringBuilder.append(",");
				stringBuilder.append(_fieldList.get(iterator).toString());
			}
		}
		if (sensor_length != 0) {
			stringBuilder.append("; Sensors: ");
			stringBuilder.append((_sensorList.get(0)).toString());
			for (iterator = 1; iterator < sensor_length; iterator++) {
				stringBuilder.append(",");
				stringBuilder.append((_sensorList.get(iterator)).toString());
			}
		}
		// The record text is appended directly, with no label or separator before it.
		if (_record != null)
			stringBuilder.append(_record.toString());

		stringBuilder.append("]");

		return stringBuilder.toString();
	}

	/*************************************************************************/
	public byte getRssi() {
		return rssi;
	}

	/*************************************************************************/
	public long getTimestamp() {
		return timestamp;
	}

	/*************************************************************************/
	public void setLastEvent(int last_event) {this.last_event = last_event;}

	/*************************************************************************/
	public int getLastEvent() { return last_event; }

	/*************************************************************************/
	/*************************************************************************/
	public enum MessageType {
		TYPE_N, // for ILIS
		TYPE_I, // for ILIS
	}

	/*************************************************************************/
	@Override
	public Message processMe(Manager observer) {
		// No manager handles this notification here; null is returned as the reply.
		return null;
	}
}
