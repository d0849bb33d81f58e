/*
 * An Ilis payload with scalar readings, a GMT timestamp, one optional RecordEvent, a string-keyed
 * field map and a SensorsEvent. Each numeric field uses -99 to mean "not set", and toString omits
 * every field still at that sentinel. The timestamp is parsed through one static formatter shared
 * by all instances, under a lock on that formatter.
 */
package com.pridavex.orbitrack.api.orbiedge.event.model;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;

public class IlisTypeNDataEvent extends IlisDataEvent {

    private Date timestamp;
    private int miss;
    private byte battery;
    private byte alarm;
    private int firmware;
    private int status;
    private RecordEvent _record;
    private HashMap<String, String> _fields;
    private SensorsEvent _sensors;
    /**
     * One static instance serves every object. SimpleDateFormat keeps mutable state, so every use
     * is wrapped in synchronized on this object.
     */
    private static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private static final String GMT = "GMT";

    public IlisTypeNDataEvent() {
        super();
        initVariables();
    }

    /**
     * Resets every numeric field to the -99 sentinel and replaces the field map and the sensors
     * with new empty instances. A SensorsEvent obtained earlier from getSensors is therefore
     * detached and no longer belongs to this event.
     */
    public void initVariables() {
        timestamp = null;
        miss = -99;
        battery = -99;
        alarm = -99;
        firmware = -99;
        status = -99;
        _record = null;
        _fields = new HashMap<>();
        _sensors = new SensorsEvent();
    }

    public byte getAlarm() {
        return alarm;
    }

    public void setAlarm(byte alarm) {
        this.alarm = alarm;
    }

    public byte getBattery() {
        return battery;
    }

    public void setBattery(byte battery) {
        this.battery = battery;
    }

    public int getFirmware() {
        return firmware;
    }

    public void setFirmware(int firmware) {
        this.firmware = firmware;
    }

    public int getMiss() {
        return miss;
    }

    public void setMiss(int miss) {
        this.miss = miss;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    /**
     * dateTime in a GMT(ex. s="2008-12-10T11:30:12");
     *
     * @param s
     */
    public void setTimestamp(String s) throws ParseException, ParseException {
        // The lock covers both setTimeZone and parse, so two threads never share the formatter
        // halfway through a parse. For example, "2008-12-10T11:30:12" is read as GMT.
        synchronized (dateFormat) {
            dateFormat.setTimeZone(TimeZone.getTimeZone(GMT));
            timestamp = dateFormat.parse(s);
        }
    }

    public RecordEvent getRecord() {
        return _record;
    }

    public void setRecord(RecordEvent record) {
        this._record = record;
    }

    /**
     * A null value is stored as "" so later lookups and toString never print null for a known key;
     * a repeated id replaces the earlier value.
     */
    public void addField(String ilisID, String value) {
        if (value == null) {
            value = "";
        }
        _fields.put(ilisID, value);
    }

    /**
     * Returns the map's live key view, so later addField calls show up in it.
     */
    public Set<String> getFieldsDescription() {
        return _fields.keySet();
    }

    public String getFieldValue(String fieldId) {
        return _fields.get(fieldId);
    }

    public SensorsEvent getSensors() {
        return _sensors;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append(super.toString());
        // The byte fields battery and alarm are widened to int before comparison, so a stored byte
        // of -99 matches the sentinel as well.
        if (miss != -99) {
            s.append("; miss: ");
            s.append(miss);
        }
        if (battery != -99) {
            s.append("; battery: ");
            s.append(battery);
        }
        if (alarm != -99) {
            s.append("; alarm: ");
            s.append(alarm);
        }
        if (firmware != -99) {
            s.append("; firmware: ");
            s.append(firmware);
        }
        if (status != -99) {
            s.append("; status: ");
            s.append(status);
        }
        if (_record != null) {
            s.append(_record.toString());
        }
        // Entries are separated by ", " from the second one on, using the counter i; for example
        // {a=1, b=2} prints as "a: 1, b: 2" in hash order.
        if (!_fields.isEmpty()) {
            s.append("; Field List: ");
            Iterator<String> it = _fields.keySet().iterator();
            for (int i = 0; it.hasNext(); i++) {
                String key = it.next();
                if (i != 0) {
                    s.append(", ");
                }
                s.append(key).append(": ").append(_fields.get(key));
            }
        }
        s.append(_sensors.toString());
        return s.toString();
    }
}
