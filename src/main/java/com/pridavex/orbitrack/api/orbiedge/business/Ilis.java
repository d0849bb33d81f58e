package com.pridavex.orbitrack.api.orbiedge.business;

import com.pridavex.orbitrack.api.orbiedge.business.ilis.IlisData;
import com.pridavex.orbitrack.api.orbiedge.business.ilis.IlisRecord;
import com.pridavex.orbitrack.api.orbiedge.business.ilis.IlisSensorList;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The class that represent Ilis loaded from the ModuleOrbiedge.
 *
 */
public class Ilis {
	/**
	 * Same value as Params.VAL_NOT_AVAILABLE, but held as a separate constant. toString hides any
	 * field equal to it, so a real reading of -99 is hidden too.
	 */
	private static final int VAL_NOT_AVAILABLE = -99;

	private String  id;
	private int classID;
	private int     miss;
	private Date    miss_timestamp;
	private String  nickname;
	private int     alarm;
	private Date    alarm_timestamp;
	private int     battery;
	private Date    battery_timestamp;
	private int     firmware;
	private Date    firmware_timestamp;
	private int     status;
	private Date    status_timestamp;
	/**
	 * Unlike the int fields, rssi starts at 0 rather than the sentinel, so toString cannot tell it
	 * is unset.
	 */
	private byte rssi;
	private Date rssi_timestamp;

	/**
	 * The Field list for the dynamic records.
	 */
	private List<IlisData<?>> _fieldList;

	private IlisSensorList _sensorList;

	private IlisRecord _record;
	
	/**
	 * Create an Ilis.
	 *
	 * @param id The Ilis id.
	 * @param classID The class id.
	 */
	public Ilis(String id, int classID) {
		this.id = id;
		this.classID = classID;
		// Every field gets a default here, so no getter returns null right after construction.
		initVariables();
	}

	/**
	 * Initialize the variables.
	 */
	private void initVariables() {
		// Empty rather than null, so toString prints nothing after "nickname: ".
		nickname = new String();
		miss = VAL_NOT_AVAILABLE;
		battery = VAL_NOT_AVAILABLE;
		alarm = VAL_NOT_AVAILABLE;
		firmware = VAL_NOT_AVAILABLE;
		status = VAL_NOT_AVAILABLE;

		// The epoch start lets the first update_* with any later timestamp win. Date.before is
		// strict, so an update stamped exactly at epoch 0 is ignored.
		miss_timestamp = new Date(0);
		battery_timestamp = new Date(0);
		alarm_timestamp = new Date(0);
		firmware_timestamp = new Date(0);
		status_timestamp = new Date(0);
		rssi_timestamp = new Date(0);

        _fieldList = new ArrayList<>();

		_sensorList = new IlisSensorList();

		_record = new IlisRecord();
	}

	/**
	 * Gets the id.
	 *
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * Sets the id.
	 *
	 * @param id the new id
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Gets the class id.
	 *
	 * @return the class id
	 */
	public int getClassID() {
		return classID;
	}

	/**
	 * Sets the class id.
	 *
	 * @param classID the class id
	 */
	public void setClassID(int classID) {
		this.classID = classID;
	}


	/**
	 * Gets the missing arstings.
	 *
	 * @return The number of missing arstings.
	 */
	public int getMiss() {
		return miss;
	}

	/**
	 * Sets the missing arstings.
	 *
	 * @param miss The number of missing arstings.
	 */
	public void setMiss(int miss) {
		// The plain setters change the value but not its timestamp, so a later update_* still
		// compares against the old timestamp.
		this.miss = miss;
	}
	
	public Date getMiss_timestamp() {
		return miss_timestamp;
	}

	public void setMiss_timestamp(Date miss_timestamp) {
		this.miss_timestamp = miss_timestamp;
	}
	
	public void update_miss (int miss, Date miss_timestamp) {
		// Applies only if strictly newer; equal or older readings are dropped. A null timestamp
		// makes Date.before throw NullPointerException. The other update_* methods follow the same
		// rule.
		if(this.miss_timestamp.before(miss_timestamp)) {
			this.miss = miss;
			this.miss_timestamp = miss_timestamp;
		}
	}

	/**
	 * Gets the nickname.
	 *
	 * @return The nickname of the Ilis.
	 */
	public String getNickname() {
		return nickname;
	}

	/**
	 * Sets the nickname.
	 *
	 * @param nickname The nickname of the Ilis.
	 */
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}


	/**
	 * Gets the alarm.
	 *
	 * @return The alarm of the Ilis.
	 */
	public int getAlarm() {
		return alarm;
	}

	/**
	 * Sets the alarm.
	 *
	 * @param alarm The alarm of the Ilis.
	 */
	public void setAlarm(int alarm) {
		this.alarm = alarm;
	}
	
	public Date getAlarm_timestamp() {
		return alarm_timestamp;
	}

	public void setAlarm_timestamp(Date alarm_timestamp) {
		this.alarm_timestamp = alarm_timestamp;
	}
	
	public void update_alarm(int alarm, Date alarm_timestamp) {
		if(this.alarm_timestamp.before(alarm_timestamp)) {
			this.alarm = alarm;
			this.alarm_timestamp = alarm_timestamp;
		}
	}

	/**
	 * Gets the battery.
	 *
	 * @return The battery of the Ilis.
	 */
	public int getBattery() {
		return battery;
	}

	/**
	 * Sets the battery.
	 *
	 * @param battery The battery of the Ilis.
	 */
	public void setBattery(int battery) {
		this.battery = battery;
	}
	
	public Date getBattery_timestamp() {
		return battery_timestamp;
	}

	public void setBattery_timestamp(Date battery_timestamp) {
		this.battery_timestamp = battery_timestamp;
	}
	
	public void update_battery(int battery, Date battery_timestamp) {
		if(this.battery_timestamp.before(battery_timestamp)) {
			this.battery = battery;
			this.battery_timestamp = battery_timestamp;
		}
	}

	/**
	 * Gets the firmware.
	 *
	 * @return The firmware of the Ilis.
	 */
	public int getFirmware() {
		return firmware;
	}

	/**
	 * Sets the firmware.
	 *
	 * @param firmware The firmware of the Ilis.
	 */
	public void setFirmware(int firmware) {
		this.firmware = firmware;
	}

	public Date getFirmware_timestamp() {
		return firmware_timestamp;
	}

	public void setFirmware_timestamp(Date firmware_timestamp) {
		this.firmware_timestamp = firmware_timestamp;
	}
	
	public void update_firmware(int firmware, Date firmware_timestamp) {
		if(this.firmware_timestamp.before(firmware_timestamp)) {
			this.firmware = firmware;
			this.firmware_timestamp = firmware_timestamp;
		}
	}
	
	/**
	 * Gets the status.
	 *
	 * @return The status of the Ilis.
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * Sets the status.
	 *
	 * @param status The status of the Ilis.
	 */
	public void setStatus(int status) {
		this.status = status;
	}
	
	public Date getStatus_timestamp() {
		return status_timestamp;
	}

	public void setStatus_timestamp(Date status_timestamp) {
		this.status_timestamp = status_timestamp;
	}
	
	public void update_status(int status, Date status_timestamp) {
		if(this.status_timestamp.before(status_timestamp)) {
			this.status = status;
			this.status_timestamp = status_timestamp;
		}
	}

	/**
	 * Gets the fields.
	 *
	 * @return the fields
	 */
	public  List<IlisData<?>> getFieldList() {
		// Returns the live list; changes by callers affect this Ilis.
		return _fieldList;
	}

	/**
	 * Adds the field.
	 *
	 * @param field the field
	 */
	public void addField(IlisData<?> field) {
		// Null fields are skipped silently; duplicates are kept.
		if(field!=null)
			_fieldList.add(field);
	}

	/**
	 * Gets the field.
	 *
	 * @param description the description
	 * @return the field
	 */
	public IlisData<?> getField(String description) {
		IlisData<?> ret = null;
		// Returns the first field whose description matches, or null when none does.
		for (int i = 0, n = _fieldList.size(); i < n; i++) {
			ret = _fieldList.get(i);
			if (ret.getDescription().equals(description)) {
				return ret;
			}
		}
		return null;
	}

	/**
	 * @return the list of Ilis sensor.
	 */
	public IlisSensorList getSensors() {
		return _sensorList;
	}

	/**
	 * @return the last record encoded in the Ilis
	 */
	public IlisRecord getRecord() {
		return _record;
	}

	public void updateRecord(IlisRecord record) {
		// Replaced only by a strictly newer record; equal timestamps keep the current one.
		if(_record.getTimestamp().before(record.getTimestamp()))
			_record = record;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuilder bld = new StringBuilder();
		int fieldSize = _fieldList.size();
		int sensorSize = _sensorList.size();
		
		bld.append("OeIlis");
		bld.append("; ilisID: ").append(id);
		bld.append("; classID: ").append(classID);
		bld.append("; nickname: ").append(nickname);
		if(miss!=VAL_NOT_AVAILABLE)
			bld.append("; miss: ").append(miss);
		if(battery!=VAL_NOT_AVAILABLE)
			bld.append("; battery: ").append(battery);
		if(alarm!=VAL_NOT_AVAILABLE)
			bld.append("; alarm: ").append(alarm);
		if(firmware!=VAL_NOT_AVAILABLE)
			bld.append("; firmware: ").append(firmware);
		if(status!=VAL_NOT_AVAILABLE)
			bld.append("; status: ").append(status);
		// Appended with no separator of its own.
		bld.append(_record.toString());
		
		if (fieldSize!=0) {
			bld.append("; Fields: ");
			// The first field is written before the loop so commas go only between entries: three
			// fields print as a,b,c.
			bld.append(_fieldList.get(0).toString());
			for (int i = 1; i < fieldSize; i++) {
				bld.append(",");
				bld.append(_fieldList.get(i).toString());
			}
		}
		
		if (sensorSize!=0) {
			bld.append(_sensorList.toString());
		}
		
		return bld.toString();
	}

	public byte get_rssi() {
		return rssi;
	}

	public void set_rssi(byte rssi) {
		this.rssi = rssi;
	}
	
	public void update_rssi (byte rssi, Date rssi_timestamp) {
		if(this.rssi_timestamp.before(rssi_timestamp)) {
			this.rssi = rssi;
			this.rssi_timestamp = rssi_timestamp;
		}
	}
}
