/*
 * Carries the fields shared by edge events: a process execution id, an equipment id and a
 * timestamp. The timestamp can be set as a Date or parsed from a "yyyy-MM-dd'T'HH:mm:ss" string
 * read as GMT.
 */
package com.pridavex.orbitrack.api.orbiedge.event.model;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class EdgeEvent {

    private int _processExecutionId;
    private Date _timestamp;
    private int _equipmentId;

    public EdgeEvent() {
    }

    public int getProcessExecutionId() {
        return _processExecutionId;
    }

    public void setProcessExecutionId(int processId) {
        this._processExecutionId = processId;
    }

    public int getEquipmentId() {
        return _equipmentId;
    }

    public void setEquipmentId(int equipmentId) {
        this._equipmentId = equipmentId;
    }

    public Date getTimestamp() {
        return _timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this._timestamp = timestamp;
    }

    /**
     * Builds a fresh SimpleDateFormat on every call, so no shared formatter needs a lock. The
     * pattern has no zone field, so GMT is set explicitly; for example "2008-12-10T11:30:12"
     * becomes 11:30:12 UTC on that day. If parsing fails, ParseException is thrown before the
     * assignment, so the previous timestamp stays.
     */
    public void setTimestamp(String s) throws ParseException {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        _timestamp = df.parse(s);
    }

    @Override
    public String toString() {
        return "EdgeEvent:[Process ID: " + _processExecutionId + "; Equipment ID: " + _equipmentId + "; Timestamp: " + _timestamp + "]";
    }
}
